/*
 * Builds a multiple-choice or numeric-input question from one database cursor row, keeps the
 * user's choices and typed values, and grades them. The cursor constructor does several things: it
 * unescapes HTML in the texts, restores the stored tip's word order, parses input labels and
 * expected values out of answer 1, and resolves image and video names from the catalog id. Static
 * helpers look for images first on external storage, then in assets or through ZipFileProvider
 * URIs; they need the static context set by an earlier constructor call. Font-size methods derive
 * sizes from text length, saved screen width, font scale and the ad flag. The object travels as a
 * Parcelable whose read and write orders must match field for field.
 */
package com.jalreza.de.units;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Html;
import android.util.Log;

import com.jalreza.de.provider.ZipFileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * The cursor constructor fills the content fields once. User state (chosen flags, typed answers,
 * mark, answered flag, video counter) changes only through setters, toggleMarked,
 * decrementVideoCounter and resetChoices.
 */
public class Question implements Parcelable
{
    private String preText = "";
    private String questionText = "";
    /**
     * Set from ZISHTML and only read back through isHtml.
     */
    private boolean htmlFlag = false;

    /**
     * Filled from ZVALID1 to ZVALID3 only for choice questions. They stay false for input
     * questions, where isCorrect compares typed numbers instead.
     */
    private boolean answer1Valid = false;
    private boolean answer2Valid = false;
    private boolean answer3Valid = false;
    private String answer1;
    private String answer2;
    private String answer3;

    private String explanation;
    private String catalog;
    private int progress;

    /**
     * True when ZISINPUT is 1. Answer 1 is then parsed into labels and expected values, and
     * isCorrect takes its numeric branch.
     */
    private boolean inputMode = false;
    /**
     * Hold the expected values cut from the "^" tokens of answer 1, with the first character
     * dropped. isCorrect parses them as floats after turning commas into dots.
     */
    private String inputUnit1 = "";
    private String inputUnit2 = "";
    private String inputLabel1 = "";
    private String inputLabel2 = "";
    private String inputLabel3 = "";
    /**
     * 0 when answer 1 has no "^" token, 1 after the first, 2 after the second. isCorrect grades
     * input questions only for types 1 and 2.
     */
    private int inputType = 0;

    private String tip;
    private String largeImageName;

    /**
     * Raw typed text. isCorrect rewrites commas to dots in these fields in place before parsing.
     */
    private String userAnswer1 = "";
    private String userAnswer2 = "";

    private boolean marked = false;
    private boolean chosen1 = false;
    private boolean chosen2 = false;
    private boolean chosen3 = false;
    private boolean answered;

    private int points = 0;
    private int number;

    private String typeList;
    private String note = null;

    private boolean hasAnswer1Image;
    private boolean hasAnswer2Image;
    private boolean hasAnswer3Image;
    private boolean hasQuestionImage;
    private String comment = "";
    private String answer1Image = "";
    private String answer2Image = "";
    private String answer3Image = "";
    private String questionImage = "";
    /**
     * Starts as the raw ZIMAGE value. When ZIMAGE is set, the end of the constructor replaces it
     * with a resolved file path, an "assets"-prefixed path, or null if nothing is found.
     */
    private String imageName;
    /**
     * Stays -1 until setCachedHeight stores a value. It is parcelled, so it survives recreation
     * from a Parcel.
     */
    private int cachedHeight = -1;
    private int qzgValue;
    /**
     * Read from ZOLDID. getDisplayNumber and getMasterId return it.
     */
    private int oldId = -1;
    private int catalogNumber;

    /**
     * The cursor constructor loads these from preferences. The Parcel constructor does not restore
     * them, so parcelled copies use these defaults. Widths of 800 and 1100 dp split the font-size
     * bands.
     */
    private int screenWidthDp = 100;
    private int screenWidthPx = 800;
    private int screenHeightPx = 800;
    private float fontScale = 1.0F;
    private String[] typeTokens;

    private boolean videoFlag;
    /**
     * Starts at 5. Any value below 5 makes getImageUri swap the "_anfang" image for the "_ende"
     * one, so a single decrementVideoCounter call switches it.
     */
    private int videoCounter;
    private boolean ended;
    private String videoFileName;
    private String videoThumbName;
    private DemoLicense screenSettings;
    private Uri imageUri;
    /**
     * Static, so every cursor construction overwrites it for all instances. getFKDrawable reads
     * it, so at least one Question must have been built before that helper is called.
     */
    private static Context appContext;

    /**
     * Reads columns by name, so the cursor must sit on a row that has every Z column used here.
     * Only the column-3 read and the video lookup are wrapped against exceptions.
     */
    public Question(Cursor cursor, Context context) {
        appContext = context;

        try
        {
            // Column 3 is read by position, not by name. If the read fails, number keeps 0 and the
            // stack trace is printed.
            number = cursor.getInt(3);
        } catch (Exception e) {
            e.printStackTrace();
        }

        screenSettings = new DemoLicense(context);

        // Mode 0 is private access. The height default here is 480, while the field default is
        // 800.
        SharedPreferences sp = context.getSharedPreferences("userDetails", 0);
        this.screenWidthDp = sp.getInt("widthDp", 100);
        this.screenWidthPx = sp.getInt("widthPx", 800);
        this.screenHeightPx = sp.getInt("heightPx", 480);
        fontScale = sp.getFloat("fontScale", 1.0f);

        this.questionText = cursor.getString(cursor.getColumnIndex("ZQUESTION"));
        if (questionText != null) {
            questionText = StringEscapeUtils.unescapeHtml(questionText);
        }

        this.preText = cursor.getString(cursor.getColumnIndex("ZPRETEXT"));
        if (preText != null) {
            preText = StringEscapeUtils.unescapeHtml(preText);
        }

        this.answer1 = cursor.getString(cursor.getColumnIndex("ZANSWER1"));
        if (answer1 != null) {
            answer1 = StringEscapeUtils.unescapeHtml(answer1);
        }

        this.answer2 = cursor.getString(cursor.getColumnIndex("ZANSWER2"));
        if (answer2 != null) {
            answer2 = StringEscapeUtils.unescapeHtml(answer2);
        }

        this.answer3 = cursor.getString(cursor.getColumnIndex("ZANSWER3"));
        if (answer3 != null) {
            answer3 = StringEscapeUtils.unescapeHtml(answer3);
        }

        this.explanation = null;
        this.points = cursor.getInt(cursor.getColumnIndex("ZPOINTS"));
        this.catalog = cursor.getString(cursor.getColumnIndex("ZFRAGENKATALOG"));

        this.tip = cursor.getString(cursor.getColumnIndex("ZTIP"));
        if (tip != null) {
            tip = StringEscapeUtils.unescapeHtml(tip);
        }

        this.typeList = cursor.getString(cursor.getColumnIndex("ZTYPE"));
        // Drops the first and last characters, e.g. "[3,7]" becomes "3,7", which splits into "3"
        // and "7". ZTYPE must be non-null and at least one character long, or this line throws.
        this.typeList = this.typeList.substring(1, typeList.length() - 1);
        this.typeTokens = this.typeList.split(",");

        this.qzgValue = cursor.getInt(cursor.getColumnIndex("ZQZG"));
        this.oldId = cursor.getInt(cursor.getColumnIndex("ZOLDID"));

        this.imageName = cursor.getString(cursor.getColumnIndex("ZIMAGE"));
        // imageUri stays null until the end of the constructor, so the hasImage call below sees
        // only imageName.
        this.imageUri = null;

        // Runs after the tip is unescaped. The tip must not be null here because descrambleTip
        // splits it.
        descrambleTip();


        if (cursor.getInt(cursor.getColumnIndex("ZISHTML")) == 1) {
            this.htmlFlag = true;
        }

        if (cursor.getInt(cursor.getColumnIndex("ZISINPUT")) == 1) {
            this.inputMode = true;

            // Counts the "^" tokens seen so far, which decides which label receives the following
            // text.
            int i = 0;

            // With returnDelims true, spaces come back as tokens and are appended to the labels;
            // the trims below strip the outer ones. Example: "Speed ^50 km/h" yields label1
            // "Speed", inputUnit1 "50", inputType 1 and label2 "km/h".
            StringTokenizer st = new StringTokenizer(this.answer1, " ", true);
            while (st.hasMoreElements()) {
                String curToken = (String) st.nextElement();
                // Any token containing a caret counts, but substring(1) drops only its first
                // character, so the caret must lead the token. A third caret token overwrites
                // inputUnit2, and text after it (i equal to 3) matches no case and is dropped.
                if (curToken.contains("^")) {
                    if (inputUnit1.equals("")) {
                        inputUnit1 = curToken.substring(1);
                        inputType = 1;
                    } else {
                        inputUnit2 = curToken.substring(1);
                        inputType = 2;
                    }
                    i++;
                } else {
                    switch (i) {
                        case 0:
                            inputLabel1 += curToken;
                            break;
                        case 1:
                            inputLabel2 += curToken;
                            break;
                        case 2:
                            inputLabel3 += curToken;
                            break;
                    }
                }
            }

            inputLabel1 = inputLabel1.trim();
            inputLabel2 = inputLabel2.trim();
            inputLabel3 = inputLabel3.trim();
        } else {

            if (cursor.getInt(cursor.getColumnIndex("ZVALID1")) == 1) {
                this.answer1Valid = true;
            }

            if (cursor.getInt(cursor.getColumnIndex("ZVALID2")) == 1) {
                this.answer2Valid = true;
            }

            if (cursor.getInt(cursor.getColumnIndex("ZVALID3")) == 1) {
                this.answer3Valid = true;
            }
        }

        // videoFlag is read further down and imageUri is still null, so at this point hasImage is
        // true only when ZIMAGE was non-null.
        if (hasImage()) {
            // Derived from the raw ZIMAGE value, before imageName is replaced by a resolved path
            // at the end of the constructor.
            largeImageName = imageName != null ? imageName.replace("normal", "large") : null;
        }

        // Turns the stored name into a resource-style name. Dots and hyphens become underscores,
        // the first 13 and the last 4 characters are cut, and "q" is prefixed. Example:
        // "abcdefghijklmXYZ.png" becomes "abcdefghijklmXYZ_png", then "XYZ_png", then "qXYZ".
        if (cursor.getString(cursor.getColumnIndex("ZANSWER1IMAGE")) != null) {
            hasAnswer1Image = true;
            this.answer1Image = cursor.getString(cursor.getColumnIndex("ZANSWER1IMAGE"));
            answer1Image = answer1Image.replace(".", "_");
            answer1Image = answer1Image.replace("-", "_");
            answer1Image = answer1Image.substring(13);
            answer1Image = "q" + answer1Image.substring(0, answer1Image.length() - 4);
        }

        if (cursor.getString(cursor.getColumnIndex("ZANSWER2IMAGE")) != null) {
            hasAnswer2Image = true;
            this.answer2Image = cursor.getString(cursor.getColumnIndex("ZANSWER2IMAGE"));
            answer2Image = answer2Image.replace(".", "_");
            answer2Image = answer2Image.replace("-", "_");
            answer2Image = answer2Image.substring(13);
            answer2Image = "q" + answer2Image.substring(0, answer2Image.length() - 4);
        }

        if (cursor.getString(cursor.getColumnIndex("ZANSWER3IMAGE")) != null) {
            hasAnswer3Image = true;
            this.answer3Image = cursor.getString(cursor.getColumnIndex("ZANSWER3IMAGE"));
            answer3Image = answer3Image.replace(".", "_");
            answer3Image = answer3Image.replace("-", "_");
            answer3Image = answer3Image.substring(13);
            answer3Image = "q" + answer3Image.substring(0, answer3Image.length() - 4);
        }

        // Same conversion as the answer images, except that 15 leading characters are cut instead
        // of 13.
        if (cursor.getString(cursor.getColumnIndex("ZQUESTIONIMAGE")) != null) {
            hasQuestionImage = true;
            this.questionImage = cursor.getString(cursor.getColumnIndex("ZQUESTIONIMAGE"));
            questionImage = questionImage.replace(".", "_");
            questionImage = questionImage.replace("-", "_");
            questionImage = questionImage.substring(15);
            questionImage = "q" + questionImage.substring(0, questionImage.length() - 4);
        }

        // catalog number;
        String catalogDigits = cursor.getString(cursor.getColumnIndex("ZFRAGENKATALOG"));
        // Joins the first and third characters: "2.7.06-227" gives "27", which parseInt turns into
        // 27. A non-digit at either position throws NumberFormatException.
        catalogDigits = catalogDigits.substring(0, 1) + catalogDigits.substring(2, 3);
        catalogNumber = Integer.parseInt(catalogDigits);

        comment = cursor.getString(cursor.getColumnIndex("ZKOMMENTAR"));
        if (comment != null) {
            comment = StringEscapeUtils.unescapeHtml(comment);
        }

        // Every cursor row starts with the counter at 5, so the start image is shown first.
        videoCounter = 5;
        ended = false;
        wasShown = false;
        try {
            // Any exception here, such as a missing ZISVIDEO column, leaves videoFlag false.
            if (cursor.getInt(cursor.getColumnIndex("ZISVIDEO")) == 1) {
                videoFlag = true;
                // Example: catalog "2.7.06-227" gives video file "2_7_06_227.mp4". The thumb name
                // is that base passed through DefaultLicenceChecker.toFileName, with ".mp4"
                // appended.
                videoFileName = catalog.replace(".", "_").replace("-", "_");
                videoThumbName = DefaultLicenceChecker.toFileName(videoFileName);
                videoFileName = videoFileName + ".mp4";
                videoThumbName = videoThumbName + ".mp4";
            } else {
                videoFlag = false;
            }
        } catch (Exception e) {
            videoFlag = false;
        }

        // Both lookups are keyed by the catalog id rather than the ZIMAGE value. They use the
        // videoFlag just read, so video questions look for "_anfang" images.
        if (cursor.getString(cursor.getColumnIndex("ZIMAGE")) != null) {
            String fname = cursor.getString(cursor.getColumnIndex("ZFRAGENKATALOG"));
            imageName = getFKDrawable(fname, "large", videoFlag, screenSettings);
            imageUri = getFKUri(fname, "large", videoFlag, appContext);
        }
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any change on one side must be
     * mirrored on the other. Screen values, font scale, video flag and names, image URI, wasShown
     * and answerSeed are not in the parcel and keep their field defaults.
     */
    private Question(Parcel in) {
        number = in.readInt();
        preText = in.readString();
        questionText = in.readString();
        explanation = in.readString();

        tip = in.readString();
        typeList = in.readString();

        answer1 = in.readString();
        answer2 = in.readString();
        answer3 = in.readString();

        imageName = in.readString();

        htmlFlag = in.readByte() == 1;
        answer1Valid = in.readByte() == 1;
        answer2Valid = in.readByte() == 1;
        answer3Valid = in.readByte() == 1;

        inputMode = in.readByte() == 1;

        inputUnit1 = in.readString();
        inputUnit2 = in.readString();
        inputLabel1 = in.readString();
        inputLabel2 = in.readString();
        inputLabel3 = in.readString();
        userAnswer1 = in.readString();
        userAnswer2 = in.readString();
        inputType = in.readInt();

        points = in.readInt();
        catalog = in.readString();
        marked = in.readByte() == 1;
        chosen1 = in.readByte() == 1;
        chosen2 = in.readByte() == 1;
        chosen3 = in.readByte() == 1;

        auxiliary1 = in.readString();
        auxiliary2 = in.readString();
        note = in.readString();
        answered = in.readByte() == 1;

        largeImageName = in.readString();

        comment = in.readString();
        answer1Image = in.readString();
        answer2Image = in.readString();
        answer3Image = in.readString();

        hasAnswer1Image = (in.readByte() == 1);
        hasAnswer2Image = (in.readByte() == 1);
        hasAnswer3Image = (in.readByte() == 1);
        hasQuestionImage = (in.readByte() == 1);

        questionImage = in.readString();

        catalogNumber = in.readInt();
        cachedHeight = in.readInt();
        qzgValue = in.readInt();
        oldId = in.readInt();

        // typeTokens is rebuilt rather than parcelled, so typeList must have been non-null when it
        // was written.
        typeTokens = typeList.split(",");
        videoCounter = in.readInt();
        ended = (in.readByte() == 1);
        progress = in.readInt();
        className = in.readString();
        tno = in.readString();
        // readValue pairs with the writeValue call in writeToParcel and restores a null testId as
        // null.
        testId = (Integer) in.readValue(Integer.class.getClassLoader());
        difficult = (in.readByte() == 1);
    }

    /**
     * Uses the source texts as templates and the target texts as the values, stores each result
     * back into target, and returns target. The tip is merged only when target has one.
     */
    public static Question merge(Question source, Question target) {
        target.setAnswer1(fillPlaceholders(source.getAnswer1(), target.getAnswer1()));
        target.setAnswer2(fillPlaceholders(source.getAnswer2(), target.getAnswer2()));
        target.setAnswer3(fillPlaceholders(source.getAnswer3(), target.getAnswer3()));
        target.setPreText(fillPlaceholders(source.getPreText(), target.getPreText()));
        target.setQuestionText(fillPlaceholders(source.getQuestionText(), target.getQuestionText()));

        if (target.getTip() != null) {
            target.setTip(fillPlaceholders(source.getTip(), target.getTip()));
        }

        target.setComment(fillPlaceholders(source.getComment(), target.getComment()));

        return target;
    }

    /**
     * Replaces the i-th {...} group of template with the inner text of the i-th {...} group of
     * values, so the braces disappear. Null or empty values returns template unchanged. Example:
     * template "Drive {50} km/h" with values "{70}" gives "Drive 70 km/h".
     */
    public static String fillPlaceholders(String template, String values)
    {
        if ((values != null) && (!values.equals(""))) {
            Pattern pattern = Pattern.compile("\\{(.*?)\\}");
            // Brackets are swapped for #a#/#b# markers first and restored at the end.
            if (template.contains("[")) {
                // Square brackets in both texts are swapped for markers before matching. The
                // markers are turned back into brackets at the end, including those carried over
                // from values.
                template = template.replace("[", "#a#").replace("]", "#b#");
            }
            if (values.contains("[")) {
                values = values.replace("[", "#a#").replace("]", "#b#");
            }

            List<String> templateGroups = new ArrayList<String>();
            List<String> valueGroups = new ArrayList<String>();

            Matcher matcher = pattern.matcher(template);
            while (matcher.find()) {
                templateGroups.add(matcher.group(1));
            }
            matcher.reset();

            matcher = pattern.matcher(values);
            while (matcher.find()) {
                valueGroups.add(matcher.group(1));
            }

            for (int i = 0; i < valueGroups.size(); i++) {
                // Groups are matched by position, so groups in values beyond the template's count
                // are ignored, and extra template groups keep their braces.
                if (templateGroups.size() > i) {
                    // Pattern.quote and quoteReplacement make regex characters and "$" or "\" in
                    // the group text literal. Because the first remaining occurrence is replaced,
                    // two template groups with equal text are filled from left to right.
                    template = template.replaceFirst("\\{" + Pattern.quote(templateGroups.get(i)) + "\\}", Matcher.quoteReplacement(valueGroups.get(i)));
                }
            }

            if ((template != null) && (template.contains("#a#"))) {
                template = template.replace("#a#", "[").replace("#b#", "]");
            }
        }

        return template;
    }

    public static String stripBraces(String text) {
        return text != null ? text.replace("{", "").replace("}", "") : "";
    }

    public static String stripBrackets(String text) {
        return text != null ? text.replace("[", "").replace("]", "") : "";
    }

    /**
     * Each "[" opens bold coloured text and each "]" closes it, e.g. "a [b] c" becomes "a <b><font
     * color="#CC3399">b</font></b> c". A null text gives "".
     */
    public static String bracketsToHtml(String text) {
        return text != null ? text.replace("[", "<b><font color=\"#CC3399\">").replace("]", "</font></b>") : "";
    }

    /**
     * Same replacement as bracketsToHtml but with a span. There is no null check, so text must be
     * non-null.
     */
    public static String bracketsToSpan(String text) {
        return text.replace("[", "<span style=\"color:#CC3399\">").replace("]", "</span>");
    }

    /**
     * Returns an absolute path on external storage, an "assets"-prefixed asset path, or null when
     * catalogId is null or nothing is found. External storage is searched only under gfx/large
     * whatever sizeName is, jpg before png. The asset fallback uses sizeName.
     */
    public static String getFKDrawable(String catalogId, String sizeName, boolean videoFlag, DemoLicense demoLicense) {
        String result = null;

        String basePath;
        if (catalogId != null) {

            // Hyphens and dots both become underscores before the name goes through
            // DefaultLicenceChecker.toFileName.
            catalogId = catalogId.replace("-", "_");
            catalogId = catalogId.replace(".", "_");

            File fp = appContext.getExternalFilesDir(null);
            String fname = DefaultLicenceChecker.toFileName(catalogId);

            if (videoFlag) {
                // video question
                basePath = fp + "/gfx/large/" + fname;
                Log.d("Question", "checking " + basePath + "_anfang");
                // Video questions look for the "_anfang" image. getImagePath later swaps it for
                // "_ende".
                if (new File(basePath + "_anfang" + ".jpg").exists()) {
                    return basePath + "_anfang" + ".jpg";
                } else if (new File(basePath + "_anfang" + ".png").exists()) {
                    return basePath + "_anfang" + ".png";
                }
            } else {
                // not video
                basePath = fp + "/gfx/large/" + fname;
                Log.d("Question", "checking " + basePath);
                if (new File(basePath + ".jpg").exists()) {
                    return basePath + ".jpg";
                } else if (new File(basePath + ".png").exists()) {
                    return basePath + ".png";
                }
            }

            // otherwise, load from assets
            AssetManager assets = appContext.getAssets();

            String filename = "";
            if (videoFlag) {
                filename = "gfx/" + sizeName + "/" + DefaultLicenceChecker.toFileName(catalogId) + "_anfang.jpg";
            } else {
                filename = "gfx/" + sizeName + "/" + DefaultLicenceChecker.toFileName(catalogId) + ".jpg";
            }

            try {
                Log.d("Question", "first try in getFKImage");
                // Opening and closing the asset only tests that it exists. An IOException moves on
                // to the png name.
                assets.open(filename).close();
                // The result is "assets" directly followed by the relative asset path, with no
                // separator, e.g. "assetsgfx/large/x.jpg".
                result = "assets" + filename;
            } catch (IOException e) {
                filename = "gfx/" + sizeName + "/" + DefaultLicenceChecker.toFileName(catalogId) + ".png";
                try {
                    Log.d("Question", "second try in getFKImage");
                    assets.open(filename).close();
                    result = "assets" + filename;
                } catch (IOException e2) {
                    result = null;
                }
            }
        }

        return result;
    }

    /**
     * Tries the extensions jpg, png, JPG and PNG in that order through tryLoadUri. Returns the
     * first ZipFileProvider URI that opens, or null.
     */
    public static Uri getFKUri(String catalogId, String sizeName, boolean videoFlag, Context c) {
        Uri uri = null;

        if (catalogId != null) {
            catalogId = catalogId.replace("-", "_");
            catalogId = catalogId.replace(".", "_");

            Log.d("Question", "pre-uri fname: " + catalogId);

            String suffix = "";
            if (videoFlag) {
                suffix = "_anfang";
            }

            uri = tryLoadUri(c, sizeName, catalogId, suffix, "jpg");
            if (uri == null) {
                uri = tryLoadUri(c, sizeName, catalogId, suffix, "png");
            }
            if (uri == null) {
                uri = tryLoadUri(c, sizeName, catalogId, suffix, "JPG");
            }
            if (uri == null) {
                uri = tryLoadUri(c, sizeName, catalogId, suffix, "PNG");
            }

            Log.d("Question", "getFKUri = " + (uri != null ? uri.toString() : "(null)"));
        }

        return uri;
    }

    /**
     * Builds a ZipFileProvider URI for gfx/size/name+suffix.ext and opens its descriptor only to
     * check that it exists. A missing file, a null descriptor (caught as NullPointerException on
     * close) or any IOException yields null.
     */
    private static Uri tryLoadUri(Context c, String sizeName, String fname, String suffix, String extension) {
        Uri uri = null;

        try {
            ContentResolver cr = c.getContentResolver();
            String path = "gfx/" + sizeName + "/" + DefaultLicenceChecker.toFileName(fname) + suffix + "." + extension;
            Log.d("Question", "trying to load " + path);

            uri = ZipFileProvider.buildUri(path);
            AssetFileDescriptor fd = cr.openAssetFileDescriptor(uri, "r");
            fd.close();
        } catch (FileNotFoundException e) {
            Log.w("Question", "FileNotFoundException in tryLoadThumbFromExtPack");
            uri = null;
        } catch (NullPointerException e) {
            // openAssetFileDescriptor may return null
            Log.w("Question", "NullPointerException in tryLoadThumbFromExtPack");
            uri = null;
        } catch (java.io.IOException e) {
            Log.w("Question", "IOException in tryLoadThumbFromExtPack");
            uri = null;
        }
        return uri;
    }

    public String getQuestionText()
    {
        // For the single catalog id "2.7.06-227", paragraph tags become line breaks. The field is
        // changed in place, so later calls and parcels see the edited text. catalog must be
        // non-null whenever questionText is.
        if ((questionText != null) && (catalog.equals("2.7.06-227")) && (questionText.contains("<p>"))) {
            questionText = questionText.replace("<p>", "<br>");
        }
        return this.questionText;
    }

    public void setQuestionText(String text) {
        this.questionText = text;
    }

    public String getPreText() {
        return this.preText; }

    public void setPreText(String text) {
        this.preText = text; }

    public String getAnswer1() {
        return this.answer1; }

    public void setAnswer1(String text) {
        this.answer1 = text; }

    public String getAnswer2() {
        return this.answer2; }

    public void setAnswer2(String text) {
        this.answer2 = text; }

    public String getAnswer3() {
        return this.answer3; }

    public void setAnswer3(String text) {
        this.answer3 = text; }

    /**
     * Box the primitive flags, so these never return null.
     */
    public Boolean isAnswer1Valid() {
        return this.answer1Valid; }

    public Boolean isAnswer2Valid() {
        return this.answer2Valid; }

    public Boolean isAnswer3Valid() {
        return this.answer3Valid; }

    public String getExplanation() {
        return this.explanation; }

    public Integer getPoints() {
        return Integer.valueOf(this.points); }

    public Boolean getChosen1Flag() {
        return Boolean.valueOf(this.chosen1); }

    /**
     * The Boolean argument is unboxed, so passing null throws NullPointerException; the same holds
     * for the other Boolean setters.
     */
    public void setChosen1(Boolean chosen) {
        this.chosen1 = chosen; }

    public Boolean getChosen2Flag() {
        return Boolean.valueOf(this.chosen2); }

    public void setChosen2(Boolean chosen) {
        this.chosen2 = chosen; }

    public Boolean getChosen3Flag() {
        return Boolean.valueOf(this.chosen3); }

    public void setChosen3(Boolean chosen) {
        this.chosen3 = chosen; }

    public String getCatalog() {
        return this.catalog; }

    public Boolean isMarked() {
        return Boolean.valueOf(this.marked); }

    public String getInputLabel1() {
        return this.inputLabel1; }

    public String getInputLabel2() {
        return this.inputLabel2; }

    public String getInputLabel3() {
        return this.inputLabel3; }

    public Integer getInputType() {
        return Integer.valueOf(this.inputType); }

    /**
     * Re-decodes the tip's bytes, taken in the platform default charset, as UTF-8. A null tip is
     * caught and returned as null. After descrambling, the tip carries padding spaces and ends
     * with a space.
     */
    public String getTip() {
        String str;
        try
        {
            str = new String(this.tip.getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            str = this.tip;
        } catch (NullPointerException e) {
            str = this.tip;
        }
        return str;
    }

    public void setTip(String text) {
        this.tip = text; }

    public Integer getNumber() {
        return this.number; }

    public void setUserAnswer1(String text)
    {
        this.userAnswer1 = text; }

    public void setUserAnswer2(String text) {
        this.userAnswer2 = text; }

    /**
     * With videoFlag set and videoCounter below 5, the returned URI has "_anfang" replaced by
     * "_ende". The stored imageUri itself is left unchanged.
     */
    public Uri getImageUri() {
        Log.d("Question", "getImageUri: " + this.imageUri);
        Uri result = imageUri;
        if ((imageUri != null) && (videoFlag) && (videoCounter < 5)) {
            String str = imageUri.toString().replace("_anfang", "_ende");
            Log.d("Question", "video question; new uri: " + str);
            result = Uri.parse(str);
        }
        return result;
    }

    /**
     * Same swap as getImageUri, but applied to the resolved path and driven by the counter passed
     * in rather than the field.
     */
    public String getImagePath(int counter)
    {
        String path = imageName;
        Log.e("Question", "image src before: " + imageName);
        if ((imageName != null) && (videoFlag) && (counter < 5)) {
            Log.e("Question", "is video and videoCounter = " + counter);
            path = imageName.replace("_anfang", "_ende");
        }

        return path;
    }

    public boolean hasImage()
    {
        // imageUri and videoFlag are set only at the end of the cursor constructor, so calls made
        // before that see only imageName.
        return (this.imageName != null) || (imageUri != null) || (isVideo());
    }

    public Boolean isInput() {
        return Boolean.valueOf(this.inputMode); }

    public void toggleMarked() {
        this.marked = (!this.marked); }

    public String getNote() {
        return this.note; }

    public void setNote(String text) {
        this.note = text; }

    public String[] getTypeTokens() {
        return this.typeTokens; }

    public Boolean hasChosen() {
        boolean result = false;
        if ((this.chosen1) || (this.chosen2) || (this.chosen3)) {
            result = true;
        }
        return Boolean.valueOf(result);
    }

    /**
     * For choice questions the answer is correct only when every chosen flag equals its valid
     * flag, so choosing nothing is correct only when no answer is valid. Input questions compare
     * typed and expected values as floats after commas become dots, e.g. "2,5" matches "2.5".
     * Empty or non-numeric input is wrong, and inputType 0 is never correct.
     */
    public Boolean isCorrect()
    {
        boolean correct = false;
        if (!this.inputMode) {
            if ((this.chosen1 == this.answer1Valid) && (this.chosen2 == this.answer2Valid) && (this.chosen3 == this.answer3Valid)) {
                correct = true;
            }
        }
        else if (this.inputType == 1) {
            try {
                String expected1 = this.inputUnit1.replace(",", ".");
                // Writes back into userAnswer1, so after grading getUserAnswer1 returns the dotted
                // form.
                this.userAnswer1 = this.userAnswer1.replace(",", ".");
                // Uses exact float equality, so "2.50" matches "2.5", but the values must agree
                // after float rounding.
                correct = Float.parseFloat(this.userAnswer1) == Float.parseFloat(expected1);
            } catch (Exception e) {
                correct = false;
            }
        } else if (this.inputType == 2) {
            try {
                String expected1 = this.inputUnit1.replace(",", ".");
                this.userAnswer1 = this.userAnswer1.replace(",", ".");
                String expected2 = this.inputUnit2.replace(",", ".");
                this.userAnswer2 = this.userAnswer2.replace(",", ".");
                // Both values must match. Failing to parse either one makes the answer wrong.
                correct = (Float.parseFloat(this.userAnswer1) == Float.parseFloat(expected1)) && (Float.parseFloat(this.userAnswer2) == Float.parseFloat(expected2));
            } catch (Exception e) {
                correct = false;
            }
        }

        return Boolean.valueOf(correct);
    }

    public void setAnswered(Boolean value) {
        answered = value;
    }

    public Boolean isAnswered() {
        return answered;
    }

    // Restores the word order of the stored tip: each block of 20 words is permuted by a fixed table,
    // the last block is padded with "*".
    private void descrambleTip()
    {
        // Within each block, the word at position j moves to position order[j]. The array length,
        // 20, sets the block size.
        int[] order = {9, 5, 17, 11, 1, 6, 12, 10, 19, 15, 2, 0, 16, 4, 14, 3, 8, 18, 7, 13};

        int i = order.length;
        // Splits on single spaces, so an empty tip gives one empty word, which becomes a block of
        // 20 slots.
        String[] words = this.tip.split(" ");
        int k = words.length;

        // Rounds the word count up to a multiple of 20: 23 words give 40 slots, 17 of them filled
        // with "*".
        int i1 = k / i;
        i1 *= i;
        int i2 = k % i;
        if (i2 > 0)
            i1 += i;
        String[] padded = new String[i1];
        String[] reordered = new String[i1];

        i2 = 0;
        while (i2 < i1) {
            if (i2 < k)
                padded[i2] = words[i2];
            else {
                padded[i2] = "*";
            }
            i2++;
        }

        i2 = 1;
        // Runs once per block, from 1 to i1 / 20. Each block is permuted on its own.
        while (i2 < i1 / i + 1) {
            for (int i3 = 0; i3 < i; i3++) {
                reordered[((i2 - 1) * i + order[i3])] = padded[((i2 - 1) * i + i3)];
            }
            i2++;
        }

        // Walks back from the end, blanking "*" entries until it meets another word. Only that
        // trailing run is blanked, and index 0 is never checked.
        i2 = i1 - 1;
        while ((i2 > 0) && (reordered[i2].equals("*"))) {
            reordered[i2] = " ";
            i2--;
        }
        StringBuilder builder = new StringBuilder();
        i2 = 0;

        // Every entry, blanked ones included, is followed by a space, so the tip always ends with
        // a space.
        while (i2 < i1) {
            builder.append(reordered[i2]).append(" ");
            i2++;
        }
        this.tip = builder.toString();
    }

    public String getLargeImageName()
    {
        return this.largeImageName; }

    public Boolean isHtml() {
        return this.htmlFlag; }

    /**
     * True for typed text or any chosen flag. Unlike hasUserAnswer it counts choices, and it needs
     * both typed answers to be non-null.
     */
    public Boolean hasUserInput() {
        boolean result = false;
        if ((this.userAnswer1.length() > 0) || (this.userAnswer2.length() > 0) || (this.chosen1) || (this.chosen2) || (this.chosen3)) {
            result = true;
        }
        return Boolean.valueOf(result);
    }

    public String getInputUnit1() {
        return this.inputUnit1; }

    public String getInputUnit2() {
        return this.inputUnit2; }

    public String getUserAnswer1() {
        return this.userAnswer1 != null ? this.userAnswer1 : ""; }

    public String getUserAnswer2() {
        return this.userAnswer2 != null ? this.userAnswer2 : ""; }

    public Boolean hasAnswer1Image() {
        return this.hasAnswer1Image; }

    public Boolean hasAnswer2Image() {
        return this.hasAnswer2Image; }

    public Boolean hasAnswer3Image() {
        return this.hasAnswer3Image; }

    public String getAnswer1Image() {
        return this.answer1Image; }

    public String getAnswer2Image() {
        return this.answer2Image; }

    public String getAnswer3Image() {
        return this.answer3Image; }

    public String getQuestionImage() {
        return this.questionImage; }

    public Boolean hasQuestionImage() {
        return this.hasQuestionImage; }

    public Integer getCatalogNumber() {
        return this.catalogNumber; }

    public String getComment() {
        return this.comment; }

    public void setComment(String text) {
        this.comment = text; }

    /**
     * Takes the smallest of the three answer sizes; an empty answer rates 100, so it never wins.
     * The minimum is then scaled by fontScale, and 2 is subtracted when BannerAdHelper.adLoaded is
     * set, width is under 800 dp and answer 3 exceeds 130 characters. Example: lengths 140, 0 and
     * 50 with an image on a narrow screen give 13, 100 and 16; the minimum 13 at fontScale 1.15
     * rounds to 15.
     */
    public int getMinAnswerFontSize() {
        int i = fontSizeForAnswer(1);
        int j = fontSizeForAnswer(2);
        int k = fontSizeForAnswer(3);
        try {
            i = Math.min(i, j);
        }
        catch (Exception e) {
        }
        try {
            i = Math.min(i, k);
        }
        catch (Exception e) {
        }
        int m = Math.round(i * fontScale);
        try
        {
            if ((BannerAdHelper.adLoaded) && (screenWidthDp < 800) && (getAnswerLength(3) > 130)) {
                m -= 2;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return m;
    }

    /**
     * Applies the same scaling and ad reduction to one answer, checked against that answer's own
     * length.
     */
    public int getAnswerFontSize(int answerIndex) {
        int i = fontSizeForAnswer(answerIndex);

        int j = Math.round(i * fontScale);
        try {
            if ((BannerAdHelper.adLoaded) && (screenWidthDp < 800) && (getAnswerLength(answerIndex) > 130)) {
                j -= 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return j;
    }

    /**
     * An index outside 1 to 3, or a null answer, gives 0.
     */
    private int getAnswerLength(int answerIndex)
    {
        int i = 0;
        if (answerIndex == 1) {
            if (answer1 != null)
                i = answer1.length();
        }
        else if (answerIndex == 2) {
            if (answer2 != null)
                i = answer2.length();
        }
        else if ((answerIndex == 3) && 
            (answer3 != null)) {
            i = answer3.length();
        }
        return i;
    }

    /**
     * A zero length returns 100 whatever the width. Under 800 dp the size depends on length: with
     * an image it is 12 above 160, 13 above 130, 14 above 110, 15 above 80, else 16; without an
     * image it is 14 above 130, 15 above 110, else 16. Under 1100 dp the size is 20, and 22 above
     * that.
     */
    public int fontSizeForAnswer(int answerIndex)
    {
        int fontSize = 14;
        int answerLength = getAnswerLength(answerIndex);
        if (answerLength == 0) {
            fontSize = 100;
        } else if (screenWidthDp < 800) {
            if (hasImage()) {
                if (answerLength > 160)
                    fontSize = 12;
                else if (answerLength > 130)
                    fontSize = 13;
                else if (answerLength > 110)
                    fontSize = 14;
                else if (answerLength > 80)
                    fontSize = 15;
                else if (answerLength > 60)
                    fontSize = 16;
                else
                    fontSize = 16;
            }
            else if (answerLength > 130) {
                fontSize = 14;
            } else if (answerLength > 110) {
                fontSize = 15;
            } else if (answerLength > 80) {
                fontSize = 16;
            } else if (answerLength > 60) {
                fontSize = 16;
            } else
                fontSize = 16;
        } else if (screenWidthDp < 1100) {
            fontSize = 20;
        } else {
            fontSize = 22;
        }

        return fontSize;
    }

    /**
     * True when either typed answer is non-null and non-empty. Chosen flags do not count.
     */
    public boolean hasUserAnswer() {
        boolean result = ((userAnswer1 != null) && (!userAnswer1.equals(""))) || ((userAnswer2 != null) && (!userAnswer2.equals("")));
        return result;
    }

    public Integer getCachedHeight() {
        return cachedHeight;
    }

    public void setCachedHeight(Integer height) {
        cachedHeight = height;
    }

    /**
     * Takes 3 off the base when the pre-text exceeds 50 characters, an ad is loaded and width is
     * under 800 dp, then scales by fontScale. Example: base 13 with that cut at fontScale 1.0
     * gives 10.
     */
    public Integer getQuestionFontSize() {
        Integer base = computeQuestionFontBase();
        int i = base.intValue();
        if ((getPreText() != null) && (getPreText().length() > 50) && 
                (BannerAdHelper.adLoaded) && (screenWidthDp < 800)) {
            i -= 3;
        }
        return Integer.valueOf(Math.round(i * fontScale));
    }

    /**
     * On narrow screens the size depends on the visible length from Html.fromHtml, which leaves
     * out tags, on whether the raw HTML holds a br tag, and on the ad flag. Example: 150 visible
     * characters, no br, an ad loaded and a non-empty pre-text give 12; without the ad, 15. Mid
     * widths give 19 to 24, and wide screens 24 or 28.
     */
    public Integer computeQuestionFontBase() {
        int i = 0;
        if (screenWidthDp < 800) {
            if (Html.fromHtml(questionText).length() > 200) {
                if ((!questionText.contains("<br />")) && (!questionText.contains("<br>")))
                    i = BannerAdHelper.adLoaded ? 11 : 13;
                else {
                    i = BannerAdHelper.adLoaded ? 9 : 12;
                }
            }
            else if (Html.fromHtml(getQuestionText()).length() > 120) {
                if ((questionText.contains("<br />")) || (questionText.contains("<br>")))
                    i = BannerAdHelper.adLoaded ? 12 : 14;
                else
                    i = BannerAdHelper.adLoaded ? preText != null ? preText.length() > 0 ? 12 : 13 : 13 : 15;
            }
            else if (Html.fromHtml(questionText).length() > 55) {
                if ((questionText.contains("<br />")) || (questionText.contains("<br>")))
                {
                    if (BannerAdHelper.adLoaded) {
                        i = 15;
                    }
                    else
                        i = 18;
                }
                else
                    i = BannerAdHelper.adLoaded ? 16 : 18;
            }
            else {
                i = 18;
            }
        } else if ((screenWidthDp >= 800) && (screenWidthDp < 1100)) {
            if (Html.fromHtml(questionText).length() > 200) {
                if ((!questionText.contains("<br />")) && (!questionText.contains("<br>"))) {
                    if ((BannerAdHelper.adLoaded) && (questionText.length() > 180))
                        i = 19;
                    else
                        i = 21;
                }
                else
                    i = 22;
            }
            else {
                i = 24;
            }
        } else {
            i = BannerAdHelper.adLoaded ? 24 : 28;
        }return Integer.valueOf(i);
    }

    /**
     * "-M-" is tested first because any id containing it also contains "-M". Ids with "-M-" show
     * oldId, other "-M" ids show number, and all others get -1.
     */
    public Integer getDisplayNumber() {
        Integer result;
        if (this.catalog.contains("-M-")) {
            result = Integer.valueOf(this.oldId);
        }
        else if (this.catalog.contains("-M")) {
            result = Integer.valueOf(this.number);
        } else {
            result = Integer.valueOf(-1);
        }return result;
    }

    /**
     * True when ZQZG was 0.
     */
    public boolean hasNoQzg()
    {
        return this.qzgValue == 0;
    }

    /**
     * Depends on width alone: 13 under 800 dp, 19 under 1100 dp, otherwise 22. fontScale is not
     * applied.
     */
    public int getTitleFontSize() {
        int i = 0;

        if (screenWidthDp < 800) {
            i = 13;
        } else if (screenWidthDp < 1100) {
            i = 19;
        } else
            i = 22;
        return i;
    }

    public int getPreTextFontSize() {
        int j = computePreTextSize();
        return Math.round(j * this.fontScale);
    }

    /**
     * Returns 12 for a null or empty pre-text whatever the width. On narrow screens it is 12 above
     * 60 visible characters, else 13; under 1100 dp it is 19, and 22 above that.
     */
    public int computePreTextSize() {
        int i = 12;
        if ((preText != null) && (!preText.equals(""))) {
            if (screenWidthDp < 800) {
                if (Html.fromHtml(preText).length() > 60) {
                    i = 12;
                } else if (Html.fromHtml(preText).length() > 40) {
                    i = 13;
                } else {
                    i = 13;
                }
            }
            else if (screenWidthDp < 1100)
                i = 19;
            else {
                i = 22;
            }
        }
        return i;
    }

    public void setExplanation(String text) {
        explanation = text;
    }

    public int describeContents()
    {
        return 0;
    }

    /**
     * The write order must match the Parcel constructor read by read. writeValue lets testId be
     * null.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(number);
        dest.writeString(preText);
        dest.writeString(questionText);
        dest.writeString(explanation);

        dest.writeString(tip);
        dest.writeString(typeList);

        dest.writeString(answer1);
        dest.writeString(answer2);
        dest.writeString(answer3);

        dest.writeString(imageName);

        dest.writeByte((byte) (htmlFlag ? 1 : 0));
        dest.writeByte((byte) (answer1Valid ? 1 : 0));
        dest.writeByte((byte) (answer2Valid ? 1 : 0));
        dest.writeByte((byte) (answer3Valid ? 1 : 0));

        dest.writeByte((byte) (inputMode ? 1 : 0));

        dest.writeString(inputUnit1);
        dest.writeString(inputUnit2);
        dest.writeString(inputLabel1);
        dest.writeString(inputLabel2);
        dest.writeString(inputLabel3);
        dest.writeString(userAnswer1);
        dest.writeString(userAnswer2);
        dest.writeInt(inputType);

        dest.writeInt(points);
        dest.writeString(catalog);
        dest.writeByte((byte) (marked ? 1 : 0));
        dest.writeByte((byte) (chosen1 ? 1 : 0));
        dest.writeByte((byte) (chosen2 ? 1 : 0));
        dest.writeByte((byte) (chosen3 ? 1 : 0));

        dest.writeString(auxiliary1);
        dest.writeString(auxiliary2);
        dest.writeString(note);
        dest.writeByte((byte) (answered ? 1 : 0));

        dest.writeString(largeImageName);

        dest.writeString(comment);
        dest.writeString(answer1Image);
        dest.writeString(answer2Image);
        dest.writeString(answer3Image);

        dest.writeByte((byte) (hasAnswer1Image ? 1 : 0));
        dest.writeByte((byte) (hasAnswer2Image ? 1 : 0));
        dest.writeByte((byte) (hasAnswer3Image ? 1 : 0));
        dest.writeByte((byte) (hasQuestionImage ? 1 : 0));
        dest.writeString(questionImage);

        dest.writeInt(catalogNumber);
        dest.writeInt(cachedHeight);
        dest.writeInt(qzgValue);
        dest.writeInt(oldId);

        dest.writeInt(videoCounter);
        dest.writeByte((byte) (ended ? 1 : 0));
        dest.writeInt(progress);
        dest.writeString(className);
        dest.writeString(tno);
        dest.writeValue(testId);
        dest.writeByte((byte) (difficult ? 1 : 0));
    }

    /**
     * Clears only the choices and typed text. The marked, answered, note and video state are kept.
     */
    public void resetChoices() {
        chosen1 = false;
        chosen2 = false;
        chosen3 = false;
        userAnswer1 = "";
        userAnswer2 = "";
    }

    public boolean isVideo() {
        return videoFlag;
    }

    /**
     * Going from 5 to 4 switches getImageUri and getImagePath to the end image.
     */
    public void decrementVideoCounter() {
        videoCounter--;
        Log.e("DECREMENT", "" + videoCounter);
    }
    public int getVideoCounter() {
        return videoCounter;
    }

    public boolean isEnded() {
        return ended;
    }

    public void setVideoCounter(int counter) {
        videoCounter = counter;
    }

    public void setWasShown(boolean shown) {
        wasShown = shown;
    }

    public boolean isWasShown() {
        return wasShown;
    }

    public String getVideoFileName() {
        return videoFileName;
    }

    public void setProgress(int value) {
        progress = value;
    }
    public int getProgress() {
        return progress;
    }

    /**
     * Required by Parcelable; createFromParcel hands the parcel to the private Parcel constructor.
     */
    public static final Parcelable.Creator<Question> CREATOR = new Parcelable.Creator() {
        @Override
        public Question createFromParcel(Parcel source) {
            return new Question(source);
        }

        @Override
        public Question[] newArray(int size) {
            return new Question[size];
        }
    };
    /**
     * Written and read in the parcel between the chosen flags and the note.
     */
    private String auxiliary1;
    private String auxiliary2;
    /**
     * The cursor constructor sets it false, and it changes only through setWasShown. It is not
     * parcelled.
     */
    private boolean wasShown;

    /**
     * Seed of the on-screen answer order; 0 means none chosen yet. Not parcelled.
     */
    private int answerSeed;

    public int getAnswerSeed() {
        return answerSeed;
    }

    public void setAnswerSeed(int seed) {
        answerSeed = seed;
    }

    // Set by TestDatabaseHelper: exam class name, test number and ZTEST id, and the difficult mark.
    private String className;
    private String tno;
    private Integer testId;
    private boolean difficult;

    /**
     * Returns the same value that getDisplayNumber shows for catalog ids containing "-M-".
     */
    public Integer getMasterId() {
        return this.oldId;
    }

    public void setClassName(String name) {
        className = name;
    }

    public String getClassName() {
        return className;
    }

    public void setTno(String value) {
        tno = value;
    }

    public String getTestNumber() {
        return tno;
    }

    public void setTestId(Integer id) {
        testId = id;
    }

    public Integer getTestId() {
        return testId;
    }

    /**
     * The Boolean is unboxed, so passing null throws NullPointerException.
     */
    public void setDifficult(Boolean value) {
        difficult = value;
    }

    public boolean isDifficult() {
        return difficult;
    }
}
