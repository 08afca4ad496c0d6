/*
 * Keeps rating-related counters in the RateReminder preferences: questions done, right and asked,
 * tests done, and a rated flag. Static helpers let other code update these counters without an
 * instance. Instance checks decide when to ask for a rating: question milestones of 100, 200, 400
 * and 800 are limited by the stored questionsAsked, and exact test counts of 10, 20, 40 and 80 by
 * per-instance flags. Dialog buttons can mark the app rated, open the store listing and finish the
 * activity.
 */
package com.jalreza.de.units;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.jalreza.de.full.R;

public class RateReminder {
    // persistent variables
    private SharedPreferences prefs;
    private Context context;

    /**
     * Per-instance flags that start true on every new RateReminder and are cleared when the
     * matching alert fires; they are never stored.
     */
    private boolean showAlert100 = true;
    private boolean showAlert200 = true;
    private boolean showAlert400 = true;
    private boolean showAlert800 = true;
    /**
     * A new instance starts with all test flags true, so across instances a repeat is held back
     * only by the preferences checked in showRateAlert.
     */
    private boolean showTest10 = true;
    private boolean showTest20 = true;
    private boolean showTest40 = true;
    private boolean showTest80 = true;

    public RateReminder(Context context) {
        this.context = context;
        prefs = this.context.getSharedPreferences("RateReminder", Context.MODE_PRIVATE);
    }

    /**
     * Shows alert type 6 when questionsDone enters a band above the questionsAsked value stored by
     * the last shown alert. With done 150 and asked 0, the alert shows and asked becomes 150, so
     * no further alert appears until done reaches 200.
     */
    public void checkRatingQuestions() {
        Log.e ("RateReminder", "questions all " + getQuestionsAll());
        Log.e ("RateReminder", "questions done " +  getQuestionsDone());
        Log.e ("RateReminder", "questions right " + getQuestionsRight());

        int questionsAsked = getQuestionsAsked();
        int questionsDone = getQuestionsDone();
        // Each band requires questionsAsked to be below its lower bound, which allows one shown
        // dialog per band.
        if ((questionsDone >= 100 && questionsDone < 200 && questionsAsked < 100) ||
                (questionsDone >= 200 && questionsDone < 400 && questionsAsked < 200) ||
                (questionsDone >= 400 && questionsDone < 800 && questionsAsked < 400) ||
                (questionsDone >= 800 && questionsAsked < 800) ) {
            showRateAlert (6);
            if (questionsDone >= 100 && questionsDone < 200)
                showAlert100 = false;
            if (questionsDone >= 200 && questionsDone < 400)
                showAlert200 = false;
            if (questionsDone >= 400 && questionsDone < 800)
                showAlert400 = false;
            if (questionsDone >= 800 )
                showAlert800= false;
        }
    }

    /**
     * Fires alert type 7 only when testsDone equals a milestone exactly; a count that jumps from
     * 19 to 21 never triggers the 20 milestone.
     */
    public void checkTestRating() {
        Log.e ("RateReminder", "tests done " +  getTestsDone());


        int testsDone = getTestsDone();

        if ((testsDone == 10 && showTest10) ||
            (testsDone == 20 && showTest20) ||
            (testsDone == 40 && showTest40) ||
            (testsDone == 80 && showTest80) ) {
            showRateAlert (7);
            if (testsDone == 10)
                showTest10 = false;
            if (testsDone == 20)
                showTest20 = false;
            if (testsDone == 40)
                showTest40 = false;
            if (testsDone == 80)
                showTest80= false;
        }
    }

    /**
     * Shows nothing if the ALERT-plus-type preference is true or the app is already marked rated.
     * Types 1 to 7 pick the message text, with 6 and 7 sharing the generic one. The app name is
     * passed twice as format arguments.
     */
    public void showRateAlert(final int alertType) {
        int message = R.string.cALERT_RATE;
        // if already setRated or alert shown of same type, don't open dialog
        if (!prefs.getBoolean("ALERT" + alertType, false) && !isRated()) {
            switch (alertType){
                case 1 : message = R.string.cALERT_HALF_DONE;
                break;
                case 2 : message = R.string.cALERT_ALL_DONE;
                break;
                case 3 : message = R.string.cALERT_ALL_RIGHT;
                break;
                case 4 : message = R.string.cALERT_5_PASSED_EXAMS;
                break;
                case 5 : message = R.string.cALERT_10_PASSED_EXAMS;
                break;
                case 6 : message = R.string.cALERT_RATE;
                break;
                case 7 : message = R.string.cALERT_RATE;
                break;
                default : message = 0;
                break;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(context.getString(
                    message,
                    context.getString(R.string.cAPP_NAME),
                    context.getString(R.string.cAPP_NAME)));

            // Rate now marks the app rated, opens the store listing and finishes the activity, so
            // the context must be an Activity.
            builder.setPositiveButton(R.string.cRATE_NOW,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                Log.e ("RateReminder", "UNABLE to dismiss dialog", e);
                            }
                            setRated(true);
                            openStoreListing();
                            ((Activity) context).finish();
                        }
                    });
            // Later leaves the unrated state in place; only the test-based type 7 also closes the
            // activity.
            builder.setNeutralButton(R.string.cRATE_LATER,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                                Log.e ("RateReminder", "UNABLE to dismiss dialog", e);
                            }
                            if (alertType == 7)
                                ((Activity) context).finish();
                        }
                    });
            // Marks the app rated so no later alert appears, and, like Later, finishes the
            // activity only for type 7.
            builder.setNegativeButton(R.string.cRATE_NEVER,
                    new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int id) {

                            try {
                                dialog.dismiss();
                            } catch (Exception e) {
                            }

                            setRated(true);
                            if (alertType == 7)
                                ((Activity) context).finish();
                        }
                    });

            AlertDialog alert = builder.create();
            alert.show();
            // Stores the current question count so that checkRatingQuestions waits for the next
            // band; this happens for any alert type that is shown.
            setQuestionsAsked(getQuestionsDone());
        }
}

    /**
     * Starts from the amzn: scheme link. storeId 0 or 2 switches to the market: scheme link, 1
     * keeps the amzn: form, and 5 or any other value keeps the default.
     */
    private void openStoreListing() {
        Uri storeLink = Uri.parse("amzn://apps/android?p=" + context.getApplicationContext().getPackageName());
        if (BuildInfo.storeId == 0) {
            storeLink = Uri.parse("market://details?id=" + context.getApplicationContext().getPackageName());
        } else if (BuildInfo.storeId == 2) {
            storeLink = Uri.parse("market://details?id=" + context.getApplicationContext().getPackageName());
        } else if (BuildInfo.storeId == 1) {
            storeLink = Uri.parse("amzn://apps/android?p=" + context.getApplicationContext().getPackageName());
        } else if (BuildInfo.storeId == 5) {
            // keeps the default link
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, storeLink);
        // Starts the activity only if some app can handle the link; otherwise nothing happens.
        if (context.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
            context.startActivity(intent);
        }
    }


    public synchronized boolean isRated() {
        return prefs.getBoolean("rated", false);
    }

    /**
     * commit() writes synchronously before returning.
     */
    public synchronized void setRated(boolean isRated) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("rated", isRated);
        editor.commit();
    }

    /**
     * Static setters open the same preferences file by name, so callers can update counters
     * without an instance.
     */
    public static synchronized void setQuestionsAll(Context ctx, int questionsAll) {
        SharedPreferences prefs = ctx.getSharedPreferences("RateReminder", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("questionsAll", questionsAll);
        editor.commit();
    }

    public synchronized void setQuestionsAsked(int questionsAsked) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("questionsAsked", questionsAsked);
        editor.commit();
    }

    public synchronized int getQuestionsAsked() {
        return prefs.getInt("questionsAsked",0);
    }

    public static synchronized void setQuestionsDone(Context ctx, int questionsDone) {
        SharedPreferences prefs = ctx.getSharedPreferences("RateReminder", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("questionsDone", questionsDone);
        editor.commit();
    }

    public static void setQuestionsRight(Context ctx, int questionsRight) {
        SharedPreferences prefs = ctx.getSharedPreferences("RateReminder", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("questionsRight", questionsRight);
        editor.commit();
    }

    public static void setTestsDone(Context ctx, int testsDone) {
        SharedPreferences prefs = ctx.getSharedPreferences("RateReminder", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("testsDone", testsDone);
        editor.commit();
    }

    public static void incrementQuestionsRight(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("RateReminder", Context.MODE_PRIVATE);
        int questionsRight = prefs.getInt("questionsRight", 0);
        questionsRight++;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("questionsRight", questionsRight);
        editor.commit();
    }

    public static void incrementQuestionsDone(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("RateReminder", Context.MODE_PRIVATE);
        int questionsDone = prefs.getInt("questionsDone", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("questionsDone", questionsDone +1);
        editor.commit();
    }

    /**
     * Never goes below zero: a stored 0 stays 0.
     */
    public static void decrementQuestionsRight(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("RateReminder", Context.MODE_PRIVATE);
        int questionsRight = Math.max (0, prefs.getInt("questionsRight", 0) -1);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("questionsRight", questionsRight);
        editor.commit();
    }

    /**
     * A missing value counts as 0, so the first call stores 1.
     */
    public static void incrementTestsDone(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences("RateReminder", Context.MODE_PRIVATE);
        int testsDone = prefs.getInt("testsDone", 0) + 1;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("testsDone", testsDone);
        editor.commit();
    }


    private int getQuestionsDone() {
        return prefs.getInt("questionsDone", 0);
    }

    private int getQuestionsRight() {
        return prefs.getInt("questionsRight", 0);
    }

    /**
     * Fixed value used only in the log output of checkRatingQuestions.
     */
    private int getQuestionsAll() {
        return 6;
    }


    public int getTestsDone() {
        return prefs.getInt("testsDone", 0);

    }

    /**
     * Same milestone test as checkTestRating plus the rated flag, but it neither shows a dialog
     * nor clears any flag.
     */
    public boolean shouldShowTestRating () {
        int testsDone = getTestsDone();

        return ((testsDone == 10 && showTest10) ||
                (testsDone == 20 && showTest20) ||
                (testsDone == 40 && showTest40) ||
                (testsDone == 80 && showTest80) )
                && ! isRated();
    }




}
