/*
 * Reads and writes one user's settings, class selection, test-set choice, login data and usage
 * counters, and turns them into display text or database query arguments. Plain settings live in
 * the private "userDetails" preferences, while login, password, licence, the "fv" flag and the
 * counters go through SecurePrefs opened on the same file name. The stored "class<name>" booleans
 * drive getSelectedClassNames, getSelectedClassNumbers and getClassesText, and the statistics
 * methods pass the selected names and getTestSet() to TestDatabaseHelper. Subclasses supply the
 * licence through the abstract methods, which isFullVersion and getVersionName call.
 */
package com.jalreza.de.units;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.jalreza.de.full.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public abstract class BaseUser {

    /**
     * Opened once in the constructor; several methods open "userDetails" again locally, which
     * reads the same stored file.
     */
    protected SharedPreferences prefs;
    protected Context context;
    /**
     * Rebuilt by each getClassesText call and left holding the joined list without the singular or
     * plural prefix.
     */
    protected String selectedClasses;
    /**
     * Overwritten by getLicenceLabel with the label it returns.
     */
    protected String licenceType;

    public abstract void setLicence(String licence);
    public abstract void setLicenceType(String licenceType);
    public abstract String getLicence();
    public abstract Date getLicenceExpiry();
    public abstract void resetState();

    public BaseUser(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
        context.getSharedPreferences("learnStats", Context.MODE_PRIVATE);
    }

    /**
     * Builds a readable list of the selected classes, using resource strings for the word "and"
     * and for the singular or plural prefix.
     */
    public String getClassesText() {
        SharedPreferences prefs = context.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
        int count = 0;
        final String[] clList = context.getResources().getStringArray(R.array.classesItems);
        selectedClasses = "";
        // Walks classesItems from last to first so each match is prepended: with A, B and C
        // selected the passes give "C", then "B and C", then "A, B and C", and the plural label is
        // put in front.
        for (int i = clList.length - 1; i >= 0; i--) {
            if (prefs.getBoolean("class" + clList[i], false)) {
                count++;
                if (count == 1) {
                    selectedClasses = clList[i];
                } else if (count == 2) {
                    selectedClasses = clList[i] + " " + context.getResources().getString(R.string.and) + " " + selectedClasses;
                } else {
                    selectedClasses = clList[i] + ", " + selectedClasses;
                }
            }
        }
        // One class, or none, takes the singular label; with none, the result is that label
        // followed by a space.
        if (count > 1) {
            return context.getResources().getString(R.string.cCLASSES) + " " + selectedClasses;
        } else {
            return context.getResources().getString(R.string.cCLASS) + " " + selectedClasses;
        }
    }

    public String getLicenceLabel() {
        // With no stored value the default true selects the R.string.ersterwerb label.
        if (prefs.getBoolean("ersterwerb", true)) {
            licenceType = context.getResources().getString(R.string.ersterwerb);
        } else {
            licenceType = context.getResources().getString(R.string.erweiterung);
        }
        return licenceType;
    }

    /**
     * This and the two random-order getters below default to true when the key was never stored.
     */
    public boolean isSoundEnabled() {
        return prefs.getBoolean("settingsSound", true);
    }

    public boolean isRandomQuestions() {
        return prefs.getBoolean("settingsRandomQuestions", true);
    }

    public boolean isRandomAnswers() {
        return prefs.getBoolean("settingsRandomAnswers", true);
    }

    public int getStartScreen() {
        // Defaults to 1 when no start screen was saved.
        return prefs.getInt("startScreen", 1);
    }

    /**
     * Returns six unlabelled counts for scope 0 over the selected classes and current test set, in
     * this order: correct last, wrong last, not started, difficult, variations, video; position is
     * the only key.
     */
    public ArrayList<Integer> getStatistics() {
        ArrayList<Integer> stats = new ArrayList();
        TestDatabaseHelper db = TestDatabaseHelper.getInstance(context);
        ArrayList<String> classnames = this.getSelectedClassNames();
        String testset = this.getTestSet();
        stats.add(db.countCorrectLast(0, classnames, testset));
        stats.add(db.countWrongLast(0, classnames, testset));
        // Not started is total minus started, clamped at zero: 120 total and 130 started stores 0
        // rather than -10.
        stats.add((db.countQuestions(0, classnames, testset) - db.countStartedQuestions(0, classnames, testset) >= 0 ? db.countQuestions(0, classnames, testset) - db.countStartedQuestions(0, classnames, testset) : 0));
        stats.add(db.countDifficultQuestions(0, classnames, testset));
        stats.add(db.countVariations(0, classnames, testset));
        stats.add(db.countVideoQuestions(0, classnames, testset));
        return stats;
    }


    /**
     * Keeps classesItems order; the list is empty when no "class<name>" flag is true.
     */
    public ArrayList<String> getSelectedClassNames() {
        SharedPreferences prefs = context.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
        String[] clList = context.getResources().getStringArray(R.array.classesItems);
        ArrayList<String> cl_selected = new ArrayList();
        for (String cl : clList)
            if (prefs.getBoolean("class" + cl, false))
                cl_selected.add(cl);

        return cl_selected;
    }

    /**
     * Commas bracket every code: A and B selected give ",A,B,", and none selected gives ",".
     */
    public String getSelectedClassCodes() {
        SharedPreferences prefs = context.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
        String[] clList = context.getResources().getStringArray(R.array.classesItems);
        String cl_selected = ",";
        for (String cl : clList)
            if (prefs.getBoolean("class" + cl, false))
                cl_selected += cl + ",";

        return cl_selected;
    }

    /**
     * Pairs classesItems and classesNumbers by index and parses each number after dropping its
     * first character, so an entry "K12" becomes 12.
     */
    public ArrayList<Integer> getSelectedClassNumbers() {
        SharedPreferences prefs = context.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
        String[] clList = context.getResources().getStringArray(R.array.classesItems);
        String[] clNum = context.getResources().getStringArray(R.array.classesNumbers);
        // Fixed size, so classesNumbers must hold at most 13 entries and line up index by index
        // with classesItems.
        Integer[] clnList = new Integer[13];
        ArrayList<Integer> cln_selected = new ArrayList();
        for (int i = 0; i < clNum.length; i++)
            clnList[i] = Integer.parseInt(clNum[i].substring(1, clNum[i].length()));
        for (int i = 0; i < clList.length; i++)
            if (prefs.getBoolean("class" + clList[i], false)) cln_selected.add(clnList[i]);

        return cln_selected;
    }


    /**
     * Takes class numbers as strings, keeps those currently selected, names each from
     * classItemsDic at number minus one, and joins them with ", " and a final " und ". Output
     * follows the selected order, not the input order; an empty input array returns null.
     */
    public String formatClassList(String[] classes) {
        if (classes.length < 1) return null;
        ArrayList<Integer> cln_selected = getSelectedClassNumbers();
        String cl_names = ",";
        context.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
        String[] dClasses = context.getResources().getStringArray(R.array.classItemsDic);
        for (int i = 0; i < cln_selected.size(); i++) {
            for (String cl : classes) {
                // parseInt throws NumberFormatException for a non-numeric entry; a number listed
                // twice in classes is appended twice.
                if (Integer.parseInt(cl) == cln_selected.get(i)) {
                    cl_names += dClasses[Integer.parseInt(cl) - 1] + ",";
                }
            }
        }

        // Only the seed "," is left, so no input number was selected and the result is "".
        if (cl_names.length() < 2) return "";
        // Strips the outer commas before splitting: ",X,Y,Z," gives X, Y, Z, which are joined as
        // "X, Y und Z".
        String[] cl_array = cl_names.substring(1, cl_names.length() - 1).split(",");
        String cl_results = "";
        if (cl_array.length > 1) {
            boolean first = true;
            for (int i = 0; i < cl_array.length - 1; i++) {
                if (!first) cl_results += ", ";
                cl_results += cl_array[i];
                first = false;

            }
            cl_results = cl_results + " und " + cl_array[cl_array.length - 1];
        } else {
            cl_results = cl_array[0];
        }
        return cl_results;
    }

    /**
     * Returns ten entries for scope qNo: total, started, correct last, wrong last, difficult, not
     * started, input questions, variations, video, and a final 0.
     */
    public ArrayList<Integer> getStatsForQuestion(Integer qNo) {
        TestDatabaseHelper db = TestDatabaseHelper.getInstance(context);
        ArrayList<Integer> stats = new ArrayList();
        ArrayList<String> classnames = this.getSelectedClassNames();
        String testset = this.getTestSet();
        Integer questions_count = db.countQuestions(qNo, classnames, testset);
        stats.add(questions_count);
        Integer started_count = db.countStartedQuestions(qNo, classnames, testset);
        stats.add(started_count);
        stats.add(db.countCorrectLast(qNo, classnames, testset));
        stats.add(db.countWrongLast(qNo, classnames, testset));
        stats.add(db.countDifficultQuestions(qNo, classnames, testset));
        // Not clamped here, unlike getStatistics: 10 total and 12 started stores -2.
        stats.add(questions_count - started_count);
        stats.add(db.countInputQuestions(qNo, classnames, testset));
        stats.add(db.countVariations(qNo, classnames, testset));
        stats.add(db.countVideoQuestions(qNo, classnames, testset));
        // Always 0; keeps the list at ten entries.
        stats.add(0);
        return stats;
    }

    public void setCurrentQuestionNo(Integer qNo) {
        SharedPreferences prefs = context.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // apply makes the value visible to readers of these preferences at once and writes it to
        // disk asynchronously.
        editor.putInt("currentQuestionNo", qNo);
        editor.apply();
    }

    public Boolean isErsterwerb() {
        // Same key and default as getLicenceLabel, so both report the first-acquisition case when
        // nothing is stored.
        return prefs.getBoolean("ersterwerb", true);
    }

    /**
     * Stores null for login, password, licence and licence expiry; the "fv" flag and both usage
     * counters keep their values.
     */
    public void logout() {
        Log.d("BaseUser", "logout");
        SecurePrefs prefs = new SecurePrefs(context, "userDetails", "YOUR_SECURE_PREFS_KEY", true);
        prefs.put("login", (String) null);
        prefs.put("password", (String) null);
        prefs.put("licence", (String) null);
        prefs.put("licenceExpire", (String) null);

    }

    public void login(String username, String pass) {
        SecurePrefs prefs = new SecurePrefs(context, "userDetails", "YOUR_SECURE_PREFS_KEY", true);
        // Both values are stored exactly as given.
        prefs.put("login", username);
        prefs.put("password", pass);
    }

    public String getLogin() {
        SecurePrefs prefs = new SecurePrefs(context, "userDetails", "YOUR_SECURE_PREFS_KEY", true);
        String login = prefs.get("login");
        // A missing login comes back as an empty string, never null.
        return login != null ? login : "";
    }

    public String getPassword() {
        SecurePrefs prefs = new SecurePrefs(context, "userDetails", "YOUR_SECURE_PREFS_KEY", true);
        String password = prefs.get("password");
        // A missing password comes back as an empty string, never null.
        return password != null ? password : "";
    }

    // An active licence counts as full version unless force is set; otherwise the stored
    // "fv" flag must match "1" plus the device hash (a bare "1" is upgraded to that form).
    public boolean isFullVersion(boolean force) {
        Log.d("BaseUser", "isFullVersion");
        SecurePrefs prefs = new SecurePrefs(context, "userDetails", "YOUR_SECURE_PREFS_KEY", true);
        Log.d("BaseUser", "fv=" + prefs.get("fv"));
        Log.d("BaseUser", "licence=" + getLicence());
        // Starts true so the bare "1" branch still reports full version after rewriting the flag.
        boolean result = true;
        // force skips this shortcut, which lets getVersionName tell a stored full version apart
        // from an active licence.
        if (!force && getLicence().equals("ACTIVE")) return true;
        if (null == prefs.get("fv")) {
            result = false;
        } else if (prefs.get("fv").equals("1")) {
            prefs.put("fv", "1" + DisplayUtils.getFullVersionHash(context));
        } else {
            // Any other value, such as "0" from setFullVersion(false) or a flag stored with a
            // different hash, fails this comparison.
            result = prefs.get("fv").equals("1" + DisplayUtils.getFullVersionHash(context));
        }

        return result;
    }

    public boolean hasFullVersion() {
        // Unforced, so an active licence alone counts here.
        return isFullVersion(false);
    }
    /**
     * Seeds the counter with 15 on first read; stored text that is not a number is replaced by "0"
     * and 0 is returned.
     */
    public Integer getAvailableTestsCount() {
        SecurePrefs prefs = new SecurePrefs(context, "userDetails", "YOUR_SECURE_PREFS_KEY", true);
        String sAvailableInTest = prefs.get("availableTestsCount");
        int availableInTest = 0;
        if (null == sAvailableInTest) {
            prefs.put("availableTestsCount", "15");
            sAvailableInTest = prefs.get("availableTestsCount");
        }
        try {
            availableInTest = Integer.parseInt(sAvailableInTest);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            prefs.put("availableTestsCount", "" + availableInTest);
        }
        return availableInTest;
    }
    /**
     * Same scheme as the test counter, seeded with 300 on first read and reset to 0 when the
     * stored text is not a number.
     */
    public Integer getAvailableEvaluationsCount() {
        SecurePrefs prefs = new SecurePrefs(context, "userDetails", "YOUR_SECURE_PREFS_KEY", true);
        String sAvailableInEvaluation = prefs.get("availableEvaluationsCount");
        int availableInEvaluation = 0;
        if (null == sAvailableInEvaluation) {
            prefs.put("availableEvaluationsCount", "300");
            sAvailableInEvaluation = prefs.get("availableEvaluationsCount");
        }
        try {
            availableInEvaluation = Integer.parseInt(sAvailableInEvaluation);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            prefs.put("availableEvaluationsCount", "" + availableInEvaluation);
        }
        return availableInEvaluation;
    }

    public void setAvailableTestsCount(Integer count) {
        SecurePrefs prefs = new SecurePrefs(context, "userDetails", "YOUR_SECURE_PREFS_KEY", true);
        // A null count leaves the stored value unchanged.
        if (null != count) prefs.put("availableTestsCount", count + "");
    }

    public void setAvailableEvaluationsCount(Integer count) {
        SecurePrefs prefs = new SecurePrefs(context, "userDetails", "YOUR_SECURE_PREFS_KEY", true);
        // A null count leaves the stored value unchanged.
        if (null != count) prefs.put("availableEvaluationsCount", count + "");
    }

    public String getTestSet() {
        SharedPreferences prefs = context.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
        // Defaults to "T14"; setTestSetNo keeps it in step with testSetNo.
        return prefs.getString("testset", "T14");
    }

    /**
     * Only the string key changes here; testSetNo is written by setTestSetNo.
     */
    public void setTestSet(int testset) {
        SharedPreferences prefs = context.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("testset", "T" + testset);
        editor.apply();
    }

    public int getTestSetNo() {
        SharedPreferences prefs = context.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
        return prefs.getInt("testSetNo", 14);
    }

    /**
     * Writes both keys so getTestSetNo and getTestSet agree: 15 stores 15 and "T15".
     */
    public void setTestSetNo(int testset) {
        SharedPreferences prefs = context.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("testSetNo", testset);
        editor.apply();
        setTestSet(testset);
    }

    /**
     * An unset number or one below 14 gives false and one above 14 gives true; exactly 14 gives
     * true only while the current time is before a fixed cutoff that is parsed on each call.
     */
    public boolean isTestSetExpired(){
        SharedPreferences prefs = context.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
        if(prefs.getInt("testSetNo",0)>=14){
            if(prefs.getInt("testSetNo",14)==14) {
                Date currentDate = new Date();
                Date expireDate=null;
                try {
                    expireDate = new SimpleDateFormat("dd-MM-yyyy").parse("01-10-2017");
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return (currentDate.before(expireDate));
            }else{
                return true;
            }
        }
        return false;
    }

    /**
     * An unset number makes isTestSetExpired false while getTestSetNo still reads 14, so a fresh
     * install gets cHOME_TESTSET_OLD. Numbers above 14 always reach cHOME_TESTSET_FROM, and
     * numbers below 14 get "".
     */
    public String getTestSetLabel(){
        if(isTestSetExpired() && getTestSetNo()==14){
            return context.getResources().getString(R.string.cHOME_TESTSET_UNTIL);
        }else if (isTestSetExpired() && getTestSetNo()>14){
            return context.getResources().getString(R.string.cHOME_TESTSET_FROM);
        }else if(!isTestSetExpired() && getTestSetNo()==14) {
            return context.getResources().getString(R.string.cHOME_TESTSET_OLD);
        }else {
            return "";
        }
    }

    /**
     * true stores "1" plus the hash, the exact form isFullVersion accepts, and also writes
     * "buyHash"; false stores "0", which isFullVersion rejects.
     */
    public void setFullVersion(boolean value) {
        SecurePrefs prefs = new SecurePrefs(context, "userDetails", "YOUR_SECURE_PREFS_KEY", true);
        if (value) {
            String fv = "1" + DisplayUtils.getFullVersionHash(context);
            Log.d("BaseUser", "setFullVersion fv=" + fv);
            prefs.put("fv", fv);
            prefs.put("buyHash", "YOUR_SECURE_PREFS_KEY");
        } else {
            prefs.put("fv", "0");
        }
    }


    /**
     * A matching stored flag gives "FULL", an active licence without it gives "UNLOCK", and
     * anything else gives "LITE"; the forced check may rewrite a bare "1" flag as a side effect.
     */
    public String getVersionName() {
        String vName;
        if (this.isFullVersion(true)) {
            vName = "FULL";
        } else {
            if (getLicence().equals("ACTIVE")) {
                vName = "UNLOCK";
            } else {
                vName = "LITE";
            }
        }
        return vName;
    }

    public void registerUser(String featureName) {
        // Only shows the in-app prompt for the named feature; nothing is stored.
        DialogHelper dialog = new DialogHelper(context);
        dialog.showInAppPrompt(featureName);
    }

    public void markDatabaseUninitialized() {
        SharedPreferences prefs = context.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        Log.d("BaseUser", "DBINITIALIZED = false");
        editor.putBoolean("DBINITIALIZED", false);
        editor.apply();
    }

    public void setTtsEnabled(boolean active) {
        SharedPreferences prefs = context.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("TTS", active);
        editor.apply();
    }

    public boolean isTtsEnabled() {
        SharedPreferences prefs = context.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
        // Defaults to off, unlike the sound setting, which defaults to on.
        return prefs.getBoolean("TTS", false);
    }

    /**
     * Every class name of classesItems, in display order, selected or not.
     */
    public ArrayList<String> getAllClasses() {
        ArrayList<String> classes = new ArrayList<String>();
        for (String cl : context.getResources().getStringArray(R.array.classesItems))
            classes.add(cl);
        return classes;
    }

    /**
     * True once a test set number has been stored, false on a fresh install.
     */
    public boolean hasTestSetNo() {
        // contains is needed because getTestSetNo returns 14 even when nothing was ever stored.
        return prefs.contains("testSetNo");
    }
}
