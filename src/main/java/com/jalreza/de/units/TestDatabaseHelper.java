/*
 * Keeps one shared SQLiteOpenHelper over the question database file FS3 and runs the app's
 * question, test, statistics and theory queries against it. A new install gets FS3 by copying,
 * byte for byte, an asset named after the selected test set. A version bump or a change of test
 * set instead copies the new set into FS_tmp, attaches it, moves each stored answer statistic to
 * the new id with the same catalog number, and replaces the question, class and test tables.
 * Copying and upgrading run as AsyncTasks on the thread pool, while callers block on Gate objects
 * or poll the DBINITIALIZED flag in the userDetails preferences until the work is done. The query
 * methods build SQL text from the selected classes, either mapped through typeIds or taken as
 * class numbers, and read the results through cursors they close before returning.
 */
package com.jalreza.de.units;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.os.Build;

import com.jalreza.de.MostWrongActivity;
import com.jalreza.de.full.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * The constructor is private, so getInstance is the only way to get an instance and it returns the
 * same one each time. Most methods fetch the database through getReadableDatabase or
 * getWritableDatabase on each call and close their cursors, but leave the database open for the
 * next caller.
 */
public class TestDatabaseHelper extends SQLiteOpenHelper {

	/**
	 * Passed to SQLiteOpenHelper. When the file's stored user_version is lower, opening the
	 * database calls onUpgrade, which rebuilds the question data from the stored test set, so
	 * raising this number forces that rebuild on the next open.
	 */
	private static final int DATABASE_VERSION = 5177;

	private static final String[] PURCHASE_COLUMNS = {"ZID", "ZPRODID", "ZSTATE", "ZDATE", "ZHASH"};

	/**
	 * Recomputed before each use from the files directory path, with files replaced by databases
	 * and a separator appended. FS3 and FS_tmp are resolved against it.
	 */
	private String dbDirectory;
	/**
	 * Replaced on each getInstance call, so dialogs and preference reads use the context of the
	 * most recent caller.
	 */
	private Context context;
	private static TestDatabaseHelper instance;
	/**
	 * Rebuilt by several methods before they use it, and created lazily by the most-wrong queries.
	 * The stats upgrade task passes it to VideoManager2 after an upgrade, which is why onUpgrade
	 * and changeTestSet set it before upgrading.
	 */
	DemoLicense prefs;

	/**
	 * Maps class names to the numbers stored in the comma-delimited ZTYPE lists. getQuestionIds
	 * and the count methods look names up here and embed the number in a LIKE '%,n,%' pattern, so
	 * a name missing from the map becomes the text null inside that pattern.
	 */
	Map<String,Integer> typeIds = new HashMap<String,Integer>();

	/**
	 * The file name FS3 and DATABASE_VERSION are fixed here, and no cursor factory is used.
	 */
	private TestDatabaseHelper(Context context) {
		super(context, "FS3", null, DATABASE_VERSION);
		this.context = context;
		IndexLookup.indexOfName("DatabaseHelper", "__construct");
		typeIds.put("A",1);
		typeIds.put("A1",2);
		typeIds.put("B",3);
		typeIds.put("C",4);
		typeIds.put("C1",5);
		typeIds.put("CE",6);
		typeIds.put("D",7);
		typeIds.put("D1",8);
		typeIds.put("A2",9);
		typeIds.put("L",10);
		typeIds.put("AM",11);
		typeIds.put("T",12);
		typeIds.put("Mofa",13);
	}
	
	/**
	 * Lazily creates the singleton and refreshes its context on every call.
	 */
	public static TestDatabaseHelper getInstance(Context context) {
		IndexLookup.indexOfName("DatabaseHelper", "getting instance");
		if(instance == null) {
			// Run this code on loading, to update incompatible databases
			try {
				// Before the first instance exists, any existing FS3 is opened directly, bypassing
				// the helper. A file with user_version 0 is set to 1 so that SQLiteOpenHelper
				// treats it as an old version and calls onUpgrade rather than onCreate. If no file
				// exists, openDatabase throws and the catch ignores it.
				String dbPath = context.getDatabasePath("FS3").toString();
				SQLiteDatabase oldDatabase = SQLiteDatabase.openDatabase(dbPath, null, 
						SQLiteDatabase.NO_LOCALIZED_COLLATORS);
				if(oldDatabase.getVersion() == 0) {
					oldDatabase.execSQL("PRAGMA user_version = 1");
				}
				oldDatabase.close();
			} catch (Exception e) {
				// Old database didn't exist
			}
			instance = new TestDatabaseHelper(context);
		}
		// Make sure we have a reference to the current activity context
	    instance.setContext(context);
	    return instance;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		dbDirectory = context.getFilesDir().getAbsolutePath().replace("files", "databases") + File.separator;
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db , int oldV , int newV) {
		IndexLookup.indexOfName("DatabaseHelper", "onUpgrade "+ oldV +" => " + newV);
		dbDirectory = context.getFilesDir().getAbsolutePath().replace("files", "databases") + File.separator;

		// The upgrading flag is set here and never cleared in this class, so only the first
		// upgrade in the process does the work and a nested or repeated call returns at once.
		if(newV > oldV && !upgrading) {
			IndexLookup.indexOfName("DatabaseHelper", "UPGRADE");
			upgrading = true;
			SharedPreferences s = context.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = s.edit();
			IndexLookup.indexOfName("DatabaseHelper", "DBINITIALIZED = false");
			// Cleared before any work starts, so code that waits for DBINITIALIZED waits until
			// StatsUpgradeTask sets it again.
			editor.putBoolean("DBINITIALIZED", false);
			editor.apply();
			// Built here because StatsUpgradeTask later hands this field to
			// VideoManager2.promptHqDownloadIfNeeded.
			prefs = new DemoLicense(context);

			Date testSetUpdate = new Date();
			Date dateCondition = null;
			SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
			try {
				dateCondition = format.parse("01-10-2017");
			} catch (ParseException pe) {
				pe.printStackTrace();
			}
			Gate upgradeDoneGate = new Gate();

			try {
				// A set number that is already stored is kept. Without one, the current date is
				// compared with a fixed cutoff: before it the set is 14, otherwise 15.
				if(!prefs.hasTestSetNo()) {
					if(testSetUpdate.before(dateCondition)) {
						prefs.setTestSetNo(14);
					} else {
						prefs.setTestSetNo(15);
					}
				}
				String mp3Name = "FS" + prefs.getTestSetNo() + ".mp3";
				// Passes the database that SQLiteOpenHelper is upgrading. updateDatabase commits
				// and ends its open transaction around the ATTACH and reopens one afterwards.
				upgradeDatabase(db, prefs.getTestSetNo(), true, upgradeDoneGate);
			} catch (Exception e) {
				IndexLookup.indexOfKey("DatabaseHelper", "ERROR copying database");
				e.printStackTrace();
			}
			// wait until the upgrade task opens the gate
			IndexLookup.indexOfName("DatabaseHelper", "waiting for upgrade to finish");
			// Returns once UpgradeDbTask's background step opens the gate. That step does not wait
			// for StatsUpgradeTask, so db_updated can be written while the tables are still being
			// replaced.
			upgradeDoneGate.await();
			SharedPreferences sp = context.getSharedPreferences("video_manager", Context.MODE_PRIVATE);
			SharedPreferences.Editor ed = sp.edit();
			ed.putBoolean("db_updated", true);
			ed.apply();
			IndexLookup.indexOfName("DatabaseHelper", "upgrade done");
		}
	}
	
	/**
	 * Makes sure FS3 exists and holds current data, then, on a new install, fills it from the
	 * asset of the selected set.
	 */
	public void createDataBase() throws IOException {
		dbDirectory = context.getFilesDir().getAbsolutePath().replace("files", "databases") + File.separator;
		IndexLookup.indexOfName("DatabaseHelper", "createDataBase db path="+dbDirectory);

		DemoLicense license = new DemoLicense(context);

		// For an existing file, close drops any open handle, so getWritableDatabase reopens the
		// file and SQLiteOpenHelper checks its version again, calling onUpgrade when needed.
		if(this.dbExists()) {
			IndexLookup.indexOfName("DatabaseHelper", "db exists");
			this.close();
			SQLiteDatabase db = this.getWritableDatabase();

			IndexLookup.indexOfName("DatabaseHelper", "db version: " + db.getVersion());
			try {
				// The query fails while compiling when ZTHEORIE is missing. That marks an older
				// file, so onUpgrade is then called directly with old version 1, which still does
				// nothing if an upgrade already ran in this process.
				db.rawQuery("SELECT * FROM ZTHEORIE LIMIT 1",null);
			} catch (Exception e) {
				IndexLookup.indexOfName("DatabaseHelper", "manually upgrading database - lack of unterricht");
				e.printStackTrace();
				this.onUpgrade(db,1, DATABASE_VERSION);

			}
		}

		if(this.dbExists()) {
			IndexLookup.indexOfName("DatabaseHelper", "db exists 2");

		} else {
			// getReadableDatabase creates an empty FS3 here, via onCreate. The asset copy then
			// overwrites it in the background, so this method returns before the copy is done.
			IndexLookup.indexOfName("DatabaseHelper", "db version: " + this.getReadableDatabase().getVersion());

			try {
				// Stays false until the copy task finishes without an IOException.
				this.copyTestsFinished = false;
				Date testSetUpdate = new Date();
				Date dateCondition = null;
				SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
				try {
					dateCondition = format.parse("01-10-2017");
				} catch (ParseException pe) {
					pe.printStackTrace();
				}
				if(!license.hasTestSetNo()) {
					if(testSetUpdate.before(dateCondition)) {
						license.setTestSetNo(14);
					} else {
						license.setTestSetNo(15);
					}
				}
				// A null gate selects the initial-copy path: the target is FS3, and DBINITIALIZED
				// goes false before the copy and true after it.
				copyDataBase("FS" + license.getTestSetNo() + ".mp3",null, true, null);
			} catch (IOException e) {
				// A failure while choosing the set is rethrown as an Error. A failure of the copy
				// itself happens inside the task and is only logged there.
				throw new Error("Error copying database, " + e.getMessage());
			}
		}
	}

	/**
	 * Checks only that a file named FS3 is present in the derived databases directory, not its
	 * content or version.
	 */
	public boolean dbExists() {
		dbDirectory = context.getFilesDir().getAbsolutePath().replace("files", "databases") + File.separator;
		File file = new File(dbDirectory + "FS3");
		return file.exists();
	}

	/**
	 * False while an initial copy started by createDataBase is pending. Set true by any copy that
	 * finishes without an IOException.
	 */
	public boolean copyTestsFinished=true;
	/**
	 * Set once by onUpgrade and never reset here, so a second upgrade in the same process is
	 * skipped.
	 */
	boolean upgrading = false;
	/**
	 * Copies the asset mp3Name byte for byte into FS3, or into tempDbPath when one is given, on a
	 * background thread, so this method returns before the copy is done. With lock null (the
	 * initial copy), DBINITIALIZED is set false before the copy and true after it. With a lock the
	 * preference is left alone and the gate is opened for the waiter instead.
	 */
	private void copyDataBase(final String mp3Name, final String tempDbPath, boolean showProgress, final Gate lock) throws IOException {

        // Uses raw AsyncTask types. doInBackground casts the params to String[], and the single
        // entry passed to execute is never read; the real work is in copyInBackground.
        class CopyDbTask extends AsyncTask {
            @Override
            protected Object doInBackground(Object[] params) {
                return copyInBackground((String[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onCopyFinished((String) result);
            }

            @Override
            protected void onProgressUpdate(Object[] values) {
                onCopyProgress((Integer[]) values);
            }

            @Override
            protected void onPreExecute() {
                IndexLookup.indexOfName("copyDataBase", "onpreexecute started");
                // We update the shared preferences about DB initialization
                SharedPreferences s = context.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = s.edit();
                // Only the initial copy clears DBINITIALIZED. Test-set copies run inside an
                // upgrade that has already cleared it and that sets it again itself.
                if(lock == null) {
                    IndexLookup.indexOfName("copyDataBase", "DBINITIALIZED = false");
                    editor.putBoolean("DBINITIALIZED", false);
                    editor.apply();
                }
                IndexLookup.indexOfName("copyDataBase", "onpreexecute finished");
            }

            protected String copyInBackground(String... params) {
                IndexLookup.indexOfName("copyDataBase", "doinbackground started");
                InputStream myInput = null;
                OutputStream myOutput = null;
                try {
                    //Open your local db as the input stream
                    IndexLookup.indexOfName("copyDataBase", "try sterted "+ mp3Name + " ");

                    // The asset carries an .mp3 suffix, but its bytes are written unchanged as the
                    // database file.
                    myInput = context.getAssets().open(mp3Name);

                    IndexLookup.indexOfName("copyDataBase", "input stream: " + mp3Name);
                    dbDirectory = context.getFilesDir().getAbsolutePath().replace("files", "databases") + File.separator;

                    String outFileName;
                    // A null tempDbPath means FS3 itself. Otherwise the caller's path is used, as
                    // with FS_tmp from copyTestSetDb.
                    if(tempDbPath == null) {
                        outFileName = dbDirectory + "FS3";
                    } else {
                        outFileName = tempDbPath;
                    }

                    //Open the empty db as the output stream
                    IndexLookup.indexOfName("copyDataBase", "out stream: " + outFileName);
                    // FileOutputStream truncates an existing file, so an old FS3 or FS_tmp is
                    // overwritten rather than appended to.
                    myOutput = new FileOutputStream(outFileName);
                    //transfer bytes from the inputfile to the outputfile
                    byte[] buffer = new byte[4096];
                    int length;
                    IndexLookup.indexOfValue("copyDataBase","copying...");

                    // read returns -1 at the end of the stream. With a 4096-byte buffer a read
                    // never returns 0, so the loop ends only there.
                    while ((length = myInput.read(buffer))>0){
                        myOutput.write(buffer, 0, length);

                    }
                    // Initial copies publish DBINITIALIZED as true. Test-set copies open the gate
                    // that copyTestSetDb blocks on instead.
                    if(lock == null) {
                        // We update the shared preferences about DB initialization
                        SharedPreferences s = context.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = s.edit();
                        editor.putBoolean("DBINITIALIZED", true);
                        editor.apply();
                    } else {
                        IndexLookup.indexOfName("copyDataBase","notifying lock");
                        lock.open();
                    }
                    //Close the streams
                    myOutput.flush();
                    myOutput.close();
                    myInput.close();

                    copyTestsFinished = true;
                    return null;
                } catch (IOException e) {
                    IndexLookup.indexOfName("copyDataBase", "ERROR inside copy database");
                    e.printStackTrace();
                    try {
                        if(myOutput != null) myOutput.close();
                        if(myInput != null) myInput.close();
                    } catch (IOException ce) {
                    }
                    // the waiter in copyTestSetDb would otherwise block forever
                    if(lock != null) {
                        lock.open();
                    }
                }

                return null;
            }

            /**
             * Does nothing on completion, because callers learn of it through the preference or
             * the gate.
             */
            protected void onCopyFinished(String result) {
            }

            protected void onCopyProgress(Integer... values) {
                super.onProgressUpdate(values);
                IndexLookup.indexOfName("copyDataBase", "update");
            }
        }


        // From API 11, plain execute runs tasks one at a time on a shared serial executor. The
        // pool lets this copy run while another task, such as StatsUpgradeTask, which waits for
        // it, is still running.
        CopyDbTask task = new CopyDbTask();
        // Necessary for use of the ThreadPoolExecutor, which is necessary for thread pooling.
        //noinspection deprecation
        if( Build.VERSION.SDK_INT >= 11 ) {
            // Honeycomb onwards
           task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, new String[]{" "} );
        } else { // Pre-honeycomb
            task.execute( new String[]{" "} );
        }
    }

    /**
     * The upgrade is split over two tasks. UpgradeDbTask's onPreExecute runs on the calling
     * thread, shows a spinner and starts StatsUpgradeTask, which performs updateDatabase on a pool
     * thread and then sets DBINITIALIZED to true. UpgradeDbTask's own background step only opens
     * the gate; it does not wait for StatsUpgradeTask.
     */
    private void upgradeDatabase(final SQLiteDatabase db, final Integer testSetNo, final boolean showProgress, final Gate upgradeDoneGate) {

        class UpgradeDbTask extends AsyncTask {
            /**
             * Created in onPreExecute. It is shown only when showProgress is true and dismissed in
             * onUpgradeFinished.
             */
            ProgressDialog progressDialog;

            @Override
            protected Object doInBackground(Object[] params) {
                return upgradeInBackground((String[]) params);
            }

            @Override
            protected void onPostExecute(Object result) {
                onUpgradeFinished((String) result);
            }

            @Override
            protected void onProgressUpdate(Object[] values) {
                onUpgradeProgress((Integer[]) values);
            }

            @Override
            protected void onPreExecute() {
                // We initialize the dialog with the progress of copying the database
                IndexLookup.indexOfName("copyDataBaseSql", "onpreexecute started, context: " + String.valueOf(context));
                // Building and showing a ProgressDialog needs a window-capable context, which is
                // why getInstance keeps the latest caller's context.
                progressDialog = new ProgressDialog(context);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage(
                        context.getResources().getString(R.string.copyingDatabase));
                progressDialog.setCancelable(false);
                if(showProgress) {
                    progressDialog.show();
                    IndexLookup.indexOfName("copyDataBaseSql", "show spinner pbarDialog: " + progressDialog);
                }
                // We update the shared preferences about DB initialization
                SharedPreferences s = context.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = s.edit();
                IndexLookup.indexOfName("copyDataBaseSql", "DBINITIALIZED = false");
                // Cleared before the stats task starts. changeTestSet polls this flag until the
                // stats task sets it back to true.
                editor.putBoolean("DBINITIALIZED", false);
                editor.apply();

                IndexLookup.indexOfName("copyDataBaseSql", "updating data");
                // this copies all the data into the main db from the temporary one
                class StatsUpgradeTask extends AsyncTask<SQLiteDatabase,Void,Void> {
                    ProgressDialog progressDialog;

                    protected Void upgradeStatsInBackground(SQLiteDatabase... params) {
                        IndexLookup.indexOfName("temptask", "upgradeTask: doInBackground");
                        // This is the database handed over by executeOnExecutor or execute, the
                        // same one that onUpgrade or changeTestSet passed to upgradeDatabase.
                        SQLiteDatabase db = params[0];
                        IndexLookup.indexOfName("temptask", "upgradeTask: db="+db);

                        // Does the whole rebuild on this pool thread: reading stats, copying and
                        // attaching the set, remapping stats and replacing tables.
                        updateDatabase(db, context, testSetNo);

                        // DBINITIALIZED only once the tables are replaced and the stats remapped
                        SharedPreferences s = context.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = s.edit();
                        IndexLookup.indexOfName("copyDataBaseSql", "DBINITIALIZED = true");
                        // Set only after updateDatabase returns, so a reader that sees true can
                        // rely on the new tables and remapped stats being in place.
                        editor.putBoolean("DBINITIALIZED", true);
                        editor.apply();

                        IndexLookup.indexOfName("temptask", "upgradeTask: db updated");
                        return null;
                    }

                    /**
                     * Dismisses this task's own dialog, which is separate from UpgradeDbTask's,
                     * then offers the video download with the helper's prefs.
                     */
                    protected void onStatsUpgradeFinished(Void result) {
                        IndexLookup.indexOfName("temptask", "upgradeTask: onPostExecute");

                        try {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        } catch(IllegalArgumentException e) {
                            // the dialog is no longer attached to a window
                            e.printStackTrace();
                        }

                        VideoManager2.promptHqDownloadIfNeeded(context, prefs);

                        IndexLookup.indexOfName("temptask", "upgradeTask: Done");
                    }

                    @Override
                    protected void onPreExecute() {
                          // Unlike the outer dialog, this one is shown whether or not showProgress
                          // is set.
                          progressDialog = new ProgressDialog(context);
                          progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                          progressDialog.setMessage("Statistik kopieren");
                          progressDialog.setCancelable(false);
                          progressDialog.show();
                    }

                    @Override
                    protected Void doInBackground(SQLiteDatabase... params) {
                        return upgradeStatsInBackground(params);
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        onStatsUpgradeFinished(result);
                    }
                }

                // Started from UpgradeDbTask's onPreExecute, so it is already queued before the
                // outer task's background step opens the gate.
                StatsUpgradeTask t = new StatsUpgradeTask();
                // Necessary for use of the ThreadPoolExecutor, which is necessary for thread pooling.
                //noinspection deprecation
                if (Build.VERSION.SDK_INT >= 11) {
                    // Honeycomb onwards
                    t.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, db);
                } else { // Pre-honeycomb
                    t.execute(db);
                }
                IndexLookup.indexOfName("copyDataBaseSql", "upgradeDatabase: continue");
                IndexLookup.indexOfName("copyDataBaseSql", "upgradeDatabase: onpreexecute finished");
            }

            /**
             * Only opens the gate. All table work is in StatsUpgradeTask, which may still be
             * running when the waiter resumes.
             */
            protected String upgradeInBackground(String... params) {
                IndexLookup.indexOfName("copyDataBaseSql", "upgradeDatabase: doinbackground started");

                // open the gate (which the main thread should be waiting for) so it can
                // do whatever comes after it
                if(upgradeDoneGate != null) {
                    IndexLookup.indexOfName("copyDataBaseSql", "upgradeDatabase: notifying lock");
                    upgradeDoneGate.open();
                }

                IndexLookup.indexOfName("copyDataBaseSql", "upgradeDatabase: upgrade done");

                return null;
            }

            protected void onUpgradeFinished(String result) {
                IndexLookup.indexOfName("copyDataBaseSql", "onPostExecute");
                // The dialog was shown only when showProgress was true, so only then is it
                // dismissed.
                if (showProgress) {
                    try {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    } catch (IllegalArgumentException e) {
                        // the dialog is no longer attached to a window
                        e.printStackTrace();
                    }
                }
            }

            protected void onUpgradeProgress(Integer... values) {
                super.onProgressUpdate(values);
                IndexLookup.indexOfName("copyDataBaseSql", "copyDatabaseSql: update");
                progressDialog.setProgress(values[0]);
            }
        }

        // Runs on the pool for the same reason as CopyDbTask: the tasks it starts and the gates
        // they open must not queue behind one another.
        UpgradeDbTask task = new UpgradeDbTask();
        // Necessary for use of the ThreadPoolExecutor, which is necessary for thread pooling.
        //noinspection deprecation
        if( Build.VERSION.SDK_INT >= 11 ) {
            // Honeycomb onwards
            task.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, new String[]{" "} );
        } else { // Pre-honeycomb
            task.execute( new String[]{" "} );
        }
    }

    /**
     * Replaces the question data in db with test set testSetNo while keeping the user's answer
     * statistics. The order matters: stats are read against the old ZQUESTION, the new set is
     * copied and attached, the stats tables are reshaped, stats rows move to the new ids, and only
     * then are ZQUESTION, ZCLASS, ztest and ZTHEORIE replaced.
     */
    private void updateDatabase(SQLiteDatabase db, Context context, int testSetNo) {
        IndexLookup.indexOfName("DatabaseHelper", "updateDatabase");

        // STATS

        IndexLookup.indexOfName("DatabaseHelper", "reading stats");
        Cursor qstats = null;
        try {
           // Pairs each stats row with its question's catalog number from the old ZQUESTION as
           // column 5. Rows are fetched lazily when upgradeStats first moves the cursor, which is
           // before that table is dropped below. If the query fails, qstats stays null and stats
           // are not remapped.
           qstats = db.rawQuery("SELECT ZQUESTIONSTATS.ZQUESTION, ZQUESTIONSTATS.ZRIGHTCOUNT, ZQUESTIONSTATS.ZWRONGCOUNT, ZQUESTIONSTATS.ZDIFFICULT, ZQUESTIONSTATS.ZLASTRESULT, ZQUESTION.ZFRAGENKATALOG FROM ZQUESTIONSTATS LEFT JOIN ZQUESTION ON ZQUESTIONSTATS.ZQUESTION = ZQUESTION.ZID", new String[0]);
        } catch(SQLiteException e) {
           IndexLookup.indexOfName("DatabaseHelper", "ERROR qstats");
           e.printStackTrace();
       }

        // DB

        IndexLookup.indexOfName("DatabaseHelper", "copying testset db");

        String tempDbPath = context.getDatabasePath("FS_tmp").toString();
        IndexLookup.indexOfName("DatabaseHelper", "tempDbFilePath=" + tempDbPath);

        // Blocks until the copy task started in copyTestSetDb opens its gate, so that FS_tmp
        // has been written before it is attached.
        copyTestSetDb(testSetNo);

        // SQLite refuses ATTACH inside a transaction, so an open one, such as SQLiteOpenHelper's
        // during onUpgrade, is committed and ended first. It is reopened at the end so the
        // caller's own endTransaction still has one to close.
        boolean isTransaction = db.inTransaction();
        if(isTransaction) {
            db.setTransactionSuccessful();
            db.endTransaction();
        }
        db.execSQL("ATTACH DATABASE ? AS testsetdb", new String[] {tempDbPath});

        // Needs testsetdb attached, since it compares main's stats tables with the new set's.
        checkDbStructure(db);

        // Groups the stats remap and the table replacement in one transaction that commits them
        // together.
        db.beginTransaction();

       IndexLookup.indexOfName("DatabaseHelper", "updating stats c="+qstats);
        if(qstats != null) {
            // Skipped when the stats query failed. The stats rows then keep their old ids against
            // the new question table.
            runUpgradeTasks(db, context, qstats);
        }

        IndexLookup.indexOfName("DatabaseHelper", "replacing db data rows");
        // Each table is dropped and rebuilt from testsetdb with CREATE TABLE AS, which copies
        // columns and rows but not keys, indexes or constraints. DROP has no IF EXISTS, so main
        // must already have these tables.
        String[] dbTables = new String[]{"ZQUESTION", "ZCLASS", "ztest"};
        for(String table : dbTables) {
            db.execSQL("DROP TABLE main." + table);
            db.execSQL("CREATE TABLE main." + table + " AS SELECT * FROM testsetdb." + table);
        }

       try {
           // Handled apart from the loop because an older file may lack ZTHEORIE, hence IF EXISTS.
           // A set without the table logs the error and the upgrade goes on.
           db.execSQL("DROP TABLE IF EXISTS main.ZTHEORIE");
           db.execSQL("CREATE TABLE main.ZTHEORIE AS SELECT * FROM testsetdb.ZTHEORIE");
       } catch(Exception e) {
           IndexLookup.indexOfKey("DatabaseHelper", "Error when trying to add table: " + "ZTHEORIE");
           e.printStackTrace();
       }
        // runs on the new question table, whose ZUPDATED flags mark the media changed in this set
        deleteOldMedia(db);

        db.setTransactionSuccessful();
        db.endTransaction();

        // DETACH is also refused inside a transaction, so it follows endTransaction and comes
        // before the caller's transaction is reopened.
        db.execSQL("DETACH testsetdb");

        if(isTransaction) {
            db.beginTransaction();
        }

        IndexLookup.indexOfName("DatabaseHelper", "updateDatabase done");
    }

    /**
     * Compares only the column counts of ZTESTSTATS and ZQUESTIONSTATS in main and testsetdb. On a
     * mismatch, main's table is swapped for an empty one shaped like the new set's, so the rows
     * stored in it are discarded. LIMIT 1 still reports the columns when a table has no rows.
     */
    private void checkDbStructure(SQLiteDatabase db) {
        IndexLookup.indexOfName("DatabaseHelper", "checking db structure");

        String[] dbTables = new String[]{"ZTESTSTATS", "ZQUESTIONSTATS"};
        for(String table : dbTables) {
            Cursor tmp = db.rawQuery("SELECT * FROM main." + table + " LIMIT 1", new String[]{});
            int mainColCount = tmp.getColumnCount();
            tmp.close();
            tmp = db.rawQuery("SELECT * FROM testsetdb." + table + " LIMIT 1", new String[]{});
            int testSetColCount = tmp.getColumnCount();
            tmp.close();
            if(mainColCount != testSetColCount) {

                IndexLookup.indexOfName("DatabaseHelper", "table '" + table + "' structure not match: [" + mainColCount + ", " + testSetColCount + "]");
                // Renaming first frees the name for the new table, WHERE 1=0 copies the column
                // list without rows, and the old table is dropped last.
                db.execSQL("ALTER TABLE main." + table + " RENAME TO " + table + "_old");
                db.execSQL("CREATE TABLE main." + table + " AS SELECT * FROM testsetdb." + table + " WHERE 1=0");
                db.execSQL("DROP TABLE main." + table + "_old");
            }
        }

        IndexLookup.indexOfName("DatabaseHelper", "db structure checked");
    }

    /**
     * Removes any old FS_tmp, copies the asset for testSetNo to it on a pool thread, and blocks
     * the calling thread until the copy task opens the gate. It always returns null.
     */
    private SQLiteDatabase copyTestSetDb(int testSetNo) {
        // Builds FS_tmp in the same derived directory as FS3, with the asset named from the set
        // number, such as FS15.mp3 for set 15.
        dbDirectory = context.getFilesDir().getAbsolutePath().replace("files", "databases") + File.separator;
        String mp3Name = "FS" + testSetNo + ".mp3";
        String tempDbFilePath = dbDirectory + "FS_tmp";

        final Gate lock = new Gate();
        // Any FS_tmp left from an earlier run is deleted before the copy writes a new one.
        context.deleteDatabase(tempDbFilePath);
        try {
            copyDataBase(mp3Name, tempDbFilePath, true, lock);
        } catch (IOException e) {
            IndexLookup.indexOfName("DatabaseHelper", "ERROR copyDataBase");
            e.printStackTrace();
        }

        // block until the copy task opens the gate; it stays open, so a copy that ends first
        // is not missed
        IndexLookup.indexOfName("DatabaseHelper", "waiting for copy database");
        // Returning before the gate opens would let updateDatabase attach a file that is still
        // being written.
        lock.await();
        return null;
    }

	/**
	 * Builds one practice test. For each class name in catalog, one ZTEST row matching that class,
	 * group and set name is picked, either at random or from seed. The first picked test adds the
	 * basic questions (ZQZG 0), and each picked test adds its class questions (ZQZG 1). The loop
	 * stops at the first class with no matching test and returns what was collected.
	 */
	public ArrayList<Question> getQuestions(ArrayList<String> catalog, Integer group, String auswahl, boolean randomorder, Integer seed, String testsetname) {
		ArrayList<Question> questionArray = new ArrayList<Question>();
		SQLiteDatabase db = getReadableDatabase();
		
		// True until the first picked test has supplied the basic questions, so basic questions
		// come from that test alone.
		Boolean basic = true;
		String query;
        IndexLookup.indexOfKey("DB", "testset " + auswahl);
        
        // needed for a merge
        String combinationsList = "";
        String tno = "";
		
		// Get one Test from each Class in Classlist
		for(int i=0; i < catalog.size(); i++) {
            // If we have a random ordering, query for random stuff
            Cursor cursor;
            // Without random order the test is picked reproducibly from seed. Random(seed) is
            // drawn seed + 1 times and the last draw is the row offset, in 0..count-1; seed 0, for
            // example, uses the first draw of Random(0). A negative seed skips the loop and takes
            // offset 0. nextInt needs a positive bound, so count must be at least 1 here or
            // IllegalArgumentException is thrown.
            if(!randomorder) {
                // ZSETNAME is trimmed in SQL while auswahl is compared as given, so padding stored
                // in the column does not prevent a match.
                query = "SELECT COUNT(*) as CNT FROM ZTEST WHERE ZKLASS = '" + catalog.get(i) +"' AND ZERSTEODERERWEITERUNG = '" + group + "' AND trim(ZSETNAME) = '" + auswahl + "' ";
                cursor = db.rawQuery(query, new String[0]);
                cursor.moveToFirst();

                int count = cursor.getInt(0);

                int rnd = 0;
                Random rndSeq = new Random(seed);
                for(int j = 0 ; j <= seed ; j++) {
                    rnd = rndSeq.nextInt(count);
                }

                cursor.close();

                // LIMIT rnd,1 skips rnd rows. With no ORDER BY, the same seed selects the same
                // test only as long as SQLite returns the rows in the same order.
                query = "SELECT * FROM ZTEST WHERE ZKLASS = '" + catalog.get(i) +"' AND ZERSTEODERERWEITERUNG = '" + group + "' AND trim(ZSETNAME) = '"+ auswahl + "' LIMIT "+ rnd +",1";
                cursor = db.rawQuery(query, new String[0]);
            } else {
                query = "SELECT * FROM ZTEST WHERE ZKLASS = '" + catalog.get(i) +"' AND ZERSTEODERERWEITERUNG = '" + group + "' AND trim(ZSETNAME) = '" + auswahl + "' " + "ORDER BY RANDOM() LIMIT 1";
                cursor = db.rawQuery(query, new String[0]);
            }
			IndexLookup.indexOfKey("DB", "2");
            IndexLookup.indexOfValue("databaseHelper", "cursor query=");

            cursor.moveToFirst();
			// A class with no matching test ends the whole loop, so the classes after it are left
			// out as well.
			if(cursor.getCount() == 0) {
				break;
			}
			// ZCOMBINATION is pasted as-is into the IN lists below, so it has to be a valid SQL
			// list of ZIDs.
			String combinations = cursor.getString(cursor.getColumnIndex("ZCOMBINATION"));
			Integer testid = cursor.getInt(cursor.getColumnIndex("ZID"));
			
			if(basic) {
				// The test number of the first picked test is stored on each question, basic and
				// class alike, since tno is not reassigned afterwards.
				tno = cursor.getString(cursor.getColumnIndex("ZTNO"));
                IndexLookup.indexOfName("TEST", "tno2 "+ tno);				
			}	
			cursor.close();	
			
			// On first loop, we have to do some extra stuff, because every test needs to have the same 
			// basic questions
			if(basic) {
                IndexLookup.indexOfKey("DB", "3");

                // Basic questions come in random order. NOT IN excludes the combinations gathered
                // so far, and on this first pass that list is still empty.
                cursor = db.rawQuery("SELECT * FROM ZQUESTION WHERE ZID IN ( " + combinations + " ) AND ZID NOT IN ( " + combinationsList + " )AND ZQZG = 0 ORDER BY RANDOM()", new String[0]);
				cursor.moveToFirst();
                IndexLookup.indexOfKey("DB", "4");

                while (cursor.isAfterLast() == false) {
					Question newQuestion = new Question(cursor,this.context);

					// if the question is a variation that has a master
                    if(newQuestion.getMasterId() > 0 && !newQuestion.getMasterId().equals(newQuestion.getNumber()) ) {

                        // get the master and merge it
                        Question master = this.getQuestion(newQuestion.getMasterId());
                        newQuestion = Question.merge(master,newQuestion);
                    } else if(newQuestion.getCatalog().contains("-M")) { // actually a master
                        // the random variant might be the master itself
                        Question variantPair = getRandomVariant(newQuestion.getNumber());
                        if(variantPair != null) {
                            newQuestion = Question.merge(newQuestion, variantPair);
                        }
                    }

                    // Basic questions are labelled with the localized basic class name rather than
                    // the class they were picked for.
                    newQuestion.setClassName(context.getResources().getString(R.string.cBASIC));
					newQuestion.setTno(tno);
					questionArray.add(newQuestion);
					cursor.moveToNext(); 
				}
				cursor.close();	
                IndexLookup.indexOfKey("DB", "5");

				basic = false;
			} 
            IndexLookup.indexOfKey("DB", "6");

            // now get the changing questions
			cursor = db.rawQuery("SELECT * FROM ZQUESTION WHERE ZID IN ( " + combinations + " ) AND ZQZG = 1 ORDER BY RANDOM()", new String[0]);
			cursor.moveToFirst();
            IndexLookup.indexOfKey("DB", "7");

            while (cursor.isAfterLast() == false) {
                Question newQuestion = new Question(cursor,this.context);
                // if the question is a variation that has a master
                if(newQuestion.getMasterId() > 0 && !newQuestion.getMasterId().equals(newQuestion.getNumber()) ) {

                    // get the master and merge it
                    Question master = this.getQuestion(newQuestion.getMasterId());
                    newQuestion = Question.merge(master,newQuestion);
                } else if(newQuestion.getCatalog().contains("-M")) { // actually a master
                    // the random variant might be the master itself
                    Question variantPair = getRandomVariant(newQuestion.getNumber());
                    if(variantPair != null) {
                        newQuestion = Question.merge(newQuestion, variantPair);
                    }
                }

                newQuestion.setTno(tno);
				// Class questions carry the class they were picked for and the id of their test,
				// which basic questions do not get.
				newQuestion.setClassName(catalog.get(i));
				newQuestion.setTestId(testid);
				questionArray.add(newQuestion);
				cursor.moveToNext(); 
			}
			cursor.close();	
			
			// Save Question combis so we can 
			// delete them later
			combinationsList += combinations;
            IndexLookup.indexOfKey("DB", "8");

        }
		return questionArray;
	}
	
	/**
	 * Loads the ZCLASS row named klasse and lists the column 4 value of every class whose column
	 * 6, a comma list, contains klasse. Columns are read by position, so the column order of
	 * ZCLASS matters.
	 */
	public QuestionRecord getClassInfo(String klasse) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor;
		
		String classesList = "";
			
		cursor = db.rawQuery("SELECT * FROM ZCLASS WHERE ZNAME = '" + klasse + "' LIMIT 1", new String[0]);
		cursor.moveToFirst();
		
		Cursor cursor2 = db.rawQuery("SELECT * FROM ZCLASS", new String[0]);			
		
		cursor2.moveToFirst();
		while (cursor2.isAfterLast() == false) {
			String cl = cursor2.getString(6);
			
			if(cl != null) {		
				// Wrapping the list in commas makes the substring test match whole names only:
				// with cl equal to A,B the text ,A,B, contains ,B, but C1,CE would not match ,C,.
				cl = "," + cl + ",";

				if(cl.contains("," + klasse + ",")) {
					classesList += "," + cursor2.getString(4);
				}
			}
			cursor2.moveToNext(); 
		}
		// The result has the form ,x,y, so callers can test membership with a ,name, substring.
		// With no matches it is a single comma.
		classesList += ",";
					
		QuestionRecord newClass = new QuestionRecord(cursor, classesList);
		
		cursor.close();	
		cursor2.close();
		return newClass;
	}
	
	/**
	 * Flips ZDIFFICULT between 0 and 1, creating a zeroed stats row first if none exists, and
	 * returns the new value. (d + 1) % 2 maps 0 to 1 and 1 to 0.
	 */
	public Integer toggleDifficulty(Integer id) {
		SQLiteDatabase db = getWritableDatabase();
		Integer d;
		if(!this.hasStats(id)) {
			insertStats(id);
		}
		Cursor cursor = db.rawQuery("SELECT ZDIFFICULT, ZRIGHTCOUNT, ZWRONGCOUNT, ZLASTRESULT FROM ZQUESTIONSTATS WHERE ZQUESTION = " + id, new String[0]);
		cursor.moveToFirst();

		d = cursor.getInt(cursor.getColumnIndex("ZDIFFICULT"));
		d = (d + 1)%2;

        ContentValues cv = new ContentValues();
		cv.put("ZQUESTION", id);
		cv.put("ZDIFFICULT", d);
		// ZLASTRESULT is written as null when it already was, or when neither count is positive.
		// So a question marked difficult but never answered, including the 0 that insertStats
		// writes, is not treated as last answered. Otherwise the column is left out of the update
		// and keeps its value.
		if(cursor.isNull(cursor.getColumnIndex("ZLASTRESULT"))) {
            cv.putNull("ZLASTRESULT");
        } else if((cursor.isNull(cursor.getColumnIndex("ZRIGHTCOUNT")) || cursor.getInt(cursor.getColumnIndex("ZRIGHTCOUNT"))==0) && (cursor.isNull(cursor.getColumnIndex("ZWRONGCOUNT")) || cursor.getInt(cursor.getColumnIndex("ZWRONGCOUNT"))==0)) {
            cv.putNull("ZLASTRESULT");
        }
		cursor.close();
		db.update("ZQUESTIONSTATS", cv, "ZQUESTION" + "=" + id, null);
			
		return d;
	}
	
	/**
	 * True when at least one ZQUESTIONSTATS row has this question id.
	 */
	private Boolean hasStats(Integer id) {
		Integer count;
		SQLiteDatabase db = this.getWritableDatabase();
		Boolean out;
		Cursor cursor = db.rawQuery("SELECT ZQUESTION FROM ZQUESTIONSTATS WHERE ZQUESTION = " + id, new String[0]);
		cursor.moveToFirst();
		count = cursor.getCount(); 
		if(count > 0) {
			cursor.close();
			out = true;
		} else {
			cursor.close();
			out = false;
		} 
		return out;
	}	
	
	/**
	 * Adds a row with every counter and ZLASTRESULT at 0, and raises RateReminder's questions-done
	 * count. That count therefore rises once per question that gets a stats row, not once per
	 * answer.
	 */
	private void insertStats(Integer id) {
		RateReminder.incrementQuestionsDone(context);
		SQLiteDatabase db = this.getWritableDatabase();
		Integer zero = 0;

        ContentValues cv = new ContentValues();
		cv.put("ZQUESTION", id);
		cv.put("ZDIFFICULT", zero);
		cv.put("ZRIGHTCOUNT", zero);
		cv.put("ZWRONGCOUNT", zero);
		cv.put("ZLASTRESULT", zero);
		db.insert("ZQUESTIONSTATS", null, cv);
	}
	
	/**
	 * Increments ZRIGHTCOUNT and sets ZLASTRESULT to 1, creating the row first if needed.
	 */
	public void addRightAnswer(Integer id) {
		Integer temp; 
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		if(!this.hasStats(id)) {
			insertStats(id);
		}
		Cursor cursor = db.rawQuery("SELECT ZRIGHTCOUNT, ZLASTRESULT FROM  ZQUESTIONSTATS WHERE ZQUESTION = " + id, new String[0]);
		cursor.moveToFirst();
		// We only increase the questions right prefs if last result was wrong or no result
		// at all else questions right and done would be out of sync
		if(cursor.getInt(cursor.getColumnIndex("ZLASTRESULT")) == 0) {
			RateReminder.incrementQuestionsRight(context);
		}
		temp = cursor.getInt(cursor.getColumnIndex("ZRIGHTCOUNT"));
		++temp; 
		cursor.close();
		cv.put("ZRIGHTCOUNT", temp);
		cv.put("ZLASTRESULT", 1);
		db.update("ZQUESTIONSTATS", cv, "ZQUESTION=" + id,null);
	}
	
	/**
	 * Increments ZWRONGCOUNT and sets ZLASTRESULT to 0. The right-answers count drops only when
	 * the previous answer was right, which mirrors addRightAnswer so the count follows the last
	 * results.
	 */
	public void addWrongAnswer(Integer id) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		Integer temp;

		if(!this.hasStats(id)) {
			insertStats(id);
		}
		Cursor cursor = db.rawQuery("SELECT ZWRONGCOUNT, ZLASTRESULT FROM ZQUESTIONSTATS WHERE ZQUESTION = " + id, new String[0]);
		cursor.moveToFirst();
		// We only decrease the questions right prefs if the last result was right,
		// else questions right and done would be out of sync
		if(cursor.getInt(cursor.getColumnIndex("ZLASTRESULT")) == 1) {
			RateReminder.decrementQuestionsRight(context);
		}
		temp = cursor.getInt(cursor.getColumnIndex("ZWRONGCOUNT"));
		++temp; 
		cursor.close();
		cv.put("ZWRONGCOUNT", temp);
		cv.put("ZLASTRESULT", 0);
		db.update("ZQUESTIONSTATS", cv, "ZQUESTION=" + id,null);
	}

	
	/**
	 * Loads one question by ZID. When it is a variation, its master is loaded recursively and
	 * merged in front of it.
	 */
	public Question getQuestion(Integer id) {
		SQLiteDatabase db = getReadableDatabase();
		
		Cursor cursor = db.rawQuery("SELECT * FROM ZQUESTION WHERE ZID = " + id, new String[0]); 
		cursor.moveToFirst();
		
	    Question newQuestion = new Question(cursor,context);

        // if the requested question was a variation, then get the master
	    if(newQuestion.getMasterId().intValue() > 0 && newQuestion.getMasterId().intValue() != newQuestion.getNumber().intValue() ) {
	        IndexLookup.indexOfName("DatabaseHelper","masterid "+ newQuestion.getMasterId() + " id "+ newQuestion.getNumber());
	        Question master = this.getQuestion(newQuestion.getMasterId());
		    newQuestion = Question.merge(master,newQuestion);
	        IndexLookup.indexOfName("DatabaseHelper","this is variation and i took the master");
	    }
		
	    // Difficulty is read from the stats of the requested id, not of the master, because ZID
	    // comes from the original cursor.
	    newQuestion.setDifficult(isDifficult(cursor.getInt(cursor.getColumnIndex("ZID"))));
	    
	    cursor.close();
	    return newQuestion;
	}

    public ArrayList<Integer> getQuestionIds(int type, int mode) {
	    return getQuestionIds(type, mode, false);
    }

	/**
	 * Returns the ZIDs of questions in the selected classes, ordered by catalog number and
	 * optionally narrowed by topic and mode. prefs.getSelectedClassNames must return at least one
	 * name, or get(0) throws IndexOutOfBoundsException.
	 */
	public ArrayList<Integer> getQuestionIds(int type, int mode, boolean disableMaster) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor; 
		ArrayList<Integer> out = new ArrayList<Integer>();
		
		prefs = new DemoLicense(context);
		ArrayList<String> classlist = prefs.getSelectedClassNames();
		
		String query;
		
		// Only modes 1 to 5 test ZQUESTIONSTATS columns, so only they get the LEFT JOIN. With the
		// join, questions without a stats row still appear, with null stats columns.
		if(mode > 0 && mode < 6) {	
			query = "SELECT ZID,ZFRAGENKATALOG FROM ZQUESTION "
					+ " LEFT JOIN ZQUESTIONSTATS ON ZQUESTIONSTATS.ZQUESTION = ZQUESTION.ZID ";
		} else {
			query = "SELECT ZID,ZFRAGENKATALOG FROM ZQUESTION ";
		}
		query += " WHERE (ZQUESTION.ZTYPE LIKE '%," + typeIds.get(classlist.get(0)) + ",%' ";
		
		for(Integer i = 1 ; i < classlist.size() ; i++) {
			query += " OR ZQUESTION.ZTYPE LIKE '%," + typeIds.get(classlist.get(i)) + ",%' ";
		}
		
		query += ") ";	
		
		
		// A positive type filters by catalog prefix, for example 23 / 10 = 2 and 23 % 10 = 3 give
		// LIKE '2.3%', and 123 gives '12.3%'. With disableMaster it matches ,23, in the
		// ZTHEORIETHEMA comma list instead.
		if(type > 0 && !disableMaster) {
			query += "AND ZQUESTION.ZFRAGENKATALOG LIKE '" + (type/10) + "." + type%10 + "%'";		
		} else if (type > 0) { 
			query += " AND ZTHEORIETHEMA LIKE '%," + type + ",%' ";
		}

		// Modes: 1 answered at least once, 2 last answer right, 3 last answer wrong, 4 marked
		// difficult, 5 never answered (no stats row, or both counts 0), 6 input questions, 7
		// variations and the masters they point to, 8 video questions. Any other mode adds no
		// filter.
		switch(mode) {
			case 1:
				query +="AND ZQUESTIONSTATS.ZQUESTION IS NOT NULL AND ZQUESTIONSTATS.ZLASTRESULT IS NOT NULL AND ( ZRIGHTCOUNT >0 OR ZWRONGCOUNT >0)";
				break;
			case 2: 
				query +="AND ZQUESTIONSTATS.ZLASTRESULT = '1' AND ZQUESTIONSTATS.ZRIGHTCOUNT >0";
				break;
			case 3: 
				query +="AND ZQUESTIONSTATS.ZLASTRESULT = '0'";
				break;
			case 4: 
				query +="AND ZQUESTIONSTATS.ZDIFFICULT = '1'";
				break;
			case 5: 
				query +="AND (ZQUESTIONSTATS.ZQUESTION IS NULL OR (ZRIGHTCOUNT = 0 AND ZWRONGCOUNT = 0))";
				break;
			case 6: 
				query +="AND ZQUESTION.ZISINPUT = '1'";
				break;
			case 7:
				query +="AND (ZQUESTION.ZOLDID IS NOT NULL OR ZQUESTION.ZID IN (SELECT ZQUESTION.ZOLDID FROM ZQUESTION WHERE ZOLDID IS NOT NULL)) ";
				break;
            case 8:
                query +="AND ZQUESTION.ZISVIDEO = '1'";
                break;
		}
		
		// Catalog numbers sort as text, so 1.10 comes before 1.2.
		query +=" ORDER BY ZFRAGENKATALOG";
		
		cursor = db.rawQuery(query, new String[0]);
		
		cursor.moveToFirst();	
		
		while(!cursor.isAfterLast()) {
			out.add(cursor.getInt(cursor.getColumnIndex("ZID")));
			cursor.moveToNext(); 
		}

		cursor.close();	
		return out;
	}

	public Integer countQuestions(Integer cat, ArrayList<String> classs, String testSetName) {
		return countQuestions(cat, classs, testSetName, false);
	}
		
	/**
	 * Counts questions of set testSetName in any of the given classes, with cat narrowing as type
	 * does in getQuestionIds. classs must hold at least one name. COUNT returns a single row, so
	 * no match gives 0.
	 */
	public Integer countQuestions(Integer cat, ArrayList<String> classs, String testSetName, boolean disableMaster) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor;
		
		String query = "SELECT COUNT(ZID) FROM ZQUESTION "
                + " WHERE ZQUESTION.ZSETNAME = '" + testSetName + "' AND (ZQUESTION.ZTYPE LIKE '%," + typeIds.get(classs.get(0)) + ",%' ";	
		
		for(Integer i = 1 ; i < classs.size() ; i++) {
			query += " OR ZQUESTION.ZTYPE LIKE '%," + typeIds.get(classs.get(i)) + ",%' ";
		}
		
		query += ") ";	
		
		if(cat > 0 && !disableMaster) {
			query += "AND ZQUESTION.ZFRAGENKATALOG LIKE '" + (cat/10) + "." + cat%10 + "%'";		
		} else if (cat > 0) { 
			query += " AND ZTHEORIETHEMA LIKE '%," + cat + ",%' ";
		}
		
		cursor = db.rawQuery(query, new String[0]);

		cursor.moveToFirst();
		Integer out = cursor.getInt(0);

		cursor.close();	
		return out;
	}
	
	public Integer countStartedQuestions(Integer cat, ArrayList<String> classs, String testSetName) {
		return countStartedQuestions(cat, classs, testSetName, false);

	}
	
	/**
	 * Returns 0 at once for a null or empty class list. Otherwise it counts questions that pass
	 * the same answered test as mode 1 of getQuestionIds, using the cursor's row count rather than
	 * COUNT.
	 */
	public Integer countStartedQuestions(Integer cat, ArrayList<String> classs, String testSetName, boolean disableMaster) {
		if(classs == null) {
			return 0;
		} 
		if (classs.size() == 0) {
			return 0;
		}

		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor;
		
		String query = "SELECT ZID FROM ZQUESTION LEFT JOIN ZQUESTIONSTATS ON ZQUESTION.ZID = ZQUESTIONSTATS.ZQUESTION "
				+ " WHERE ZQUESTION.ZSETNAME = '" + testSetName + "' AND (ZQUESTION.ZTYPE LIKE '%," + typeIds.get(classs.get(0)) + ",%' ";
		
		for(Integer i = 1 ; i < classs.size() ; i++) {
			query += " OR ZQUESTION.ZTYPE LIKE '%," + typeIds.get(classs.get(i)) + ",%' ";
		}
		
		query += ") ";		
	
		query += " AND ZQUESTIONSTATS.ZQUESTION IS NOT NULL AND ZQUESTIONSTATS.ZLASTRESULT IS NOT NULL AND ( ZQUESTIONSTATS.ZRIGHTCOUNT > 0 OR ZQUESTIONSTATS.ZWRONGCOUNT > 0) ";
		
		if(cat > 0 && !disableMaster) {
			query += "AND ZQUESTION.ZFRAGENKATALOG LIKE '" + (cat/10) + "." + cat%10 + "%'";		
		} else if (cat > 0) { 
			query += " AND ZTHEORIETHEMA LIKE '%," + cat + ",%' ";
		}
		
		cursor = db.rawQuery(query, new String[0]);
		
		Integer out = cursor.getCount();

		cursor.close();	
		return out;
	}
	
	public Integer countCorrectLast(Integer cat, ArrayList<String> classs, String testSetName) {
		return countCorrectLast(cat, classs, testSetName, false);
	}
	
	/**
	 * Counts questions whose last answer was right. Testing ZLASTRESULT in WHERE drops the
	 * unmatched rows of the LEFT JOIN, so only questions with a stats row count.
	 */
	public Integer countCorrectLast(Integer cat, ArrayList<String> classs, String testSetName, boolean disableMaster) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor;
		
		String query = "SELECT ZID FROM ZQUESTION LEFT JOIN ZQUESTIONSTATS ON ZQUESTION.ZID = ZQUESTIONSTATS.ZQUESTION "
				+ " WHERE ZQUESTION.ZSETNAME = '" + testSetName + "' AND (ZQUESTION.ZTYPE LIKE '%," + typeIds.get(classs.get(0)) + ",%' ";
		
		for(Integer i = 1 ; i < classs.size() ; i++) {
			query += " OR ZQUESTION.ZTYPE LIKE '%," + typeIds.get(classs.get(i)) + ",%' ";
		}
		
		query += ") ";				
		
		query += "AND ZQUESTIONSTATS.ZLASTRESULT = '1' ";
		
		if(cat > 0 && !disableMaster) {
			query += "AND ZQUESTION.ZFRAGENKATALOG LIKE '" + (cat/10) + "." + cat%10 + "%'";		
		} else if (cat > 0) { 
			query += " AND ZTHEORIETHEMA LIKE '%," + cat + ",%' ";
		}
				
		cursor = db.rawQuery(query, new String[0]);

		Integer out = cursor.getCount();
		cursor.close();	
		return out;
	}
	
	public Integer countWrongLast(Integer cat, ArrayList<String> classs, String testSetName) {
		return countWrongLast(cat, classs, testSetName, false);
	}
	
	/**
	 * Counts questions whose last answer was wrong. As in countCorrectLast, questions without a
	 * stats row fail the ZLASTRESULT test and are not counted.
	 */
	public Integer countWrongLast(Integer cat, ArrayList<String> classs, String testSetName, boolean disableMaster) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor;
		
		String query = "SELECT ZID FROM ZQUESTION LEFT JOIN ZQUESTIONSTATS ON ZQUESTION.ZID = ZQUESTIONSTATS.ZQUESTION"
					+ " WHERE ZQUESTIONSTATS.ZLASTRESULT = '0' AND ZQUESTION.ZSETNAME = '" + testSetName + "' AND (ZQUESTION.ZTYPE LIKE '%," + typeIds.get(classs.get(0)) + ",%' ";
	
		for(Integer i = 1 ; i < classs.size() ; i++) {
			query += " OR ZQUESTION.ZTYPE LIKE '%," + typeIds.get(classs.get(i)) + ",%' ";
		}
		
		query += ") ";		
		
		if(cat > 0 && !disableMaster) {
			query += "AND ZQUESTION.ZFRAGENKATALOG LIKE '" + (cat/10) + "." + cat%10 + "%'";		
		} else if (cat > 0) { 
			query += " AND ZTHEORIETHEMA LIKE '%," + cat + ",%' ";
		}
		cursor = db.rawQuery(query, new String[0]);

		Integer out = cursor.getCount();

		cursor.close();	
		
		return out;
	}
	
	public Integer countDifficultQuestions(Integer cat, ArrayList<String> classs, String testSetName) {
		return countDifficultQuestions(cat, classs, testSetName, false);
	}
	
	/**
	 * Counts questions marked difficult, which requires a stats row with ZDIFFICULT equal to 1.
	 */
	public Integer countDifficultQuestions(Integer cat, ArrayList<String> classs, String testSetName, boolean disableMaster) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor;
		
		String query = "SELECT ZID FROM ZQUESTION LEFT JOIN ZQUESTIONSTATS ON ZQUESTION.ZID = ZQUESTIONSTATS.ZQUESTION "
				+ " WHERE ZQUESTION.ZSETNAME = '" + testSetName + "' AND (ZQUESTION.ZTYPE LIKE '%," + typeIds.get(classs.get(0)) + ",%' ";
		
		for(Integer i = 1 ; i < classs.size() ; i++) {
			query += " OR ZQUESTION.ZTYPE LIKE '%," + typeIds.get(classs.get(i)) + ",%' ";
		}
		
		query += ") ";				
		
		query += "AND ZQUESTIONSTATS.ZDIFFICULT = '1' ";
		
		if(cat > 0 && !disableMaster) {
			query += "AND ZQUESTION.ZFRAGENKATALOG LIKE '" + (cat/10) + "." + cat%10 + "%'";		
		} else if (cat > 0) { 
			query += " AND ZTHEORIETHEMA LIKE '%," + cat + ",%' ";
		}
		
		cursor = db.rawQuery(query, new String[0]);

		Integer out = cursor.getCount();
		
		cursor.close();	
		return out;	
	}
	
	public Integer countVariations(Integer cat, ArrayList<String> classs, String testSetName) {
		return countVariations(cat, classs, testSetName, false);
	}
		
	/**
	 * Counts variations and the masters they point to, the same criterion as mode 7 of
	 * getQuestionIds.
	 */
	public Integer countVariations(Integer cat, ArrayList<String> classs, String testSetName, boolean disableMaster) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor;
		
		String query = "SELECT ZID FROM ZQUESTION "
				+ " WHERE ZQUESTION.ZSETNAME = '" + testSetName + "' AND (ZQUESTION.ZTYPE LIKE '%," + typeIds.get(classs.get(0)) + ",%' ";
		
		for(Integer i = 1 ; i < classs.size() ; i++) {
			query += " OR ZQUESTION.ZTYPE LIKE '%," + typeIds.get(classs.get(i)) + ",%' ";
		}	
		query += ") ";	
		
		query += " AND ( ZOLDID IS NOT NULL OR ZID IN (SELECT ZOLDID FROM ZQUESTION WHERE ZOLDID IS NOT NULL)) ";
		
		if(cat > 0 && !disableMaster) {
			query += "AND ZQUESTION.ZFRAGENKATALOG LIKE '" + (cat/10) + "." + cat%10 + "%'";		
		} else if (cat > 0) { 
			query += " AND ZTHEORIETHEMA LIKE '%," + cat + ",%' ";
		}
		
		cursor = db.rawQuery(query, new String[0]);
		
		Integer out = cursor.getCount();

		cursor.close();	
		return out;
	}

	public Integer countVideoQuestions(Integer cat, ArrayList<String> classs, String testSetName) {
		return countVideoQuestions(cat, classs, testSetName, false);
	}
		
	public Integer countVideoQuestions(Integer cat, ArrayList<String> classs, String testSetName, boolean disableMaster) {
		Cursor cursor;
        // The set name minus its first character is parsed as a number, and sets below 8 return 0
        // without a query; for a name like T7 the tail 7 gives 0. A tail that is not a number
        // throws NumberFormatException.
        if(Integer.parseInt(testSetName.substring(1, testSetName.length()))<8) {
            return 0;
        }
		SQLiteDatabase db = getReadableDatabase();
        String query = "SELECT ZID FROM ZQUESTION "
            + " WHERE ZQUESTION.ZSETNAME = '" + testSetName + "' AND ZISVIDEO = 1 ";

		query += "AND (ZQUESTION.ZTYPE LIKE '%," + typeIds.get(classs.get(0)) + ",%' ";
		
		for(Integer i = 1 ; i < classs.size() ; i++) {
			query += " OR ZQUESTION.ZTYPE LIKE '%," + typeIds.get(classs.get(i)) + ",%' ";
		}	
		query += ") ";	
		
		if(cat > 0 && !disableMaster) {
			query += "AND ZQUESTION.ZFRAGENKATALOG LIKE '" + (cat/10) + "." + cat%10 + "%'";		
		} else if (cat > 0) { 
			query += " AND ZTHEORIETHEMA LIKE '%," + cat + ",%' ";
		}
        // A failing query is caught and reports 0.
        Integer out=0;
        try {
            cursor = db.rawQuery(query, new String[0]);
            out = cursor.getCount();

            cursor.close();
        } catch (Exception e) {

        }
		return out;
	}
	
	/**
	 * True only when a stats row exists with ZDIFFICULT exactly 1. No row counts as not difficult.
	 */
	public Boolean isDifficult(Integer id) {
		Integer out;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor = db.rawQuery("SELECT ZDIFFICULT FROM ZQUESTIONSTATS WHERE ZQUESTION = " + id, new String[0]);

		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			out = cursor.getInt(0);
		} else {
			out = 0;
		}
		
		cursor.close();	
		
		if(out == 1) {
			return true;
		} else {
			return false;
		}
	}
	
	public Integer countInputQuestions(Integer cat, ArrayList<String> classs, String testSetName) {
		return countInputQuestions(cat, classs, testSetName, false);
	}
	
	/**
	 * Counts questions with ZISINPUT set, using the same class and cat filters as the other count
	 * methods.
	 */
	public Integer countInputQuestions(Integer cat, ArrayList<String> classs, String testSetName, boolean disableMaster) {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor;
		
		String query = "SELECT ZID FROM ZQUESTION "
				+ " WHERE ZQUESTION.ZSETNAME = '" + testSetName + "' AND ZISINPUT = 1 ";
		
		query += "AND (ZQUESTION.ZTYPE LIKE '%," + typeIds.get(classs.get(0)) + ",%' ";
		
		for(Integer i = 1 ; i < classs.size() ; i++) {
			query += " OR ZQUESTION.ZTYPE LIKE '%," + typeIds.get(classs.get(i)) + ",%' ";
		}	
		query += ") ";	
		
		if(cat > 0 && !disableMaster) {
			query += "AND ZQUESTION.ZFRAGENKATALOG LIKE '" + (cat/10) + "." + cat%10 + "%'";		
		} else if (cat > 0) { 
			query += " AND ZTHEORIETHEMA LIKE '%," + cat + ",%' ";
		}
		
		cursor = db.rawQuery(query, new String[0]);
		
		Integer out = cursor.getCount();

		cursor.close();	
		return out;
	}
	
		
	/**
	 * Lists answered questions of the selected classes, worst first, for one of the five
	 * MostWrongActivity modes. The class filter is appended with AND, so it relies on the WHERE
	 * clause that each mode adds. The INNER JOIN keeps only questions that have a stats row.
	 */
	public ArrayList<MostWrongItem> getMostWrongQuestions(Integer mode) {
		ArrayList<MostWrongItem> out = new ArrayList<>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor;
		
		if(prefs == null) {
			prefs = new DemoLicense(context);
		}
		
		// PERCENT is the wrong share as a real number: 3 wrong and 1 right give 0.75. The band
		// filters instead use integer division, 100 * 3 / 4 = 75, which falls in the 50 to 100
		// band. With both counts 0 the division yields NULL, so such rows fall in no band.
		String query = "SELECT ZQUESTION.ZID,ZQUESTION.ZQUESTION,ZQUESTION.ZFRAGENKATALOG,ZQUESTIONSTATS.ZRIGHTCOUNT,ZQUESTIONSTATS.ZWRONGCOUNT, ZQUESTION.ZOLDID, ZQUESTIONSTATS.ZWRONGCOUNT*1.0/(ZQUESTIONSTATS.ZWRONGCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT) AS PERCENT FROM ZQUESTION INNER JOIN ZQUESTIONSTATS ON ZQUESTION.ZID = ZQUESTIONSTATS.ZQUESTION ";
		
		// Wrong only: no right answers and at least one wrong.
		if(mode == MostWrongActivity.MODE_WRONG_100) {
			query = "SELECT ZQUESTION.ZID,ZQUESTION.ZQUESTION,ZQUESTION.ZFRAGENKATALOG,ZQUESTIONSTATS.ZRIGHTCOUNT,ZQUESTIONSTATS.ZWRONGCOUNT, ZQUESTION.ZOLDID, ZQUESTIONSTATS.ZWRONGCOUNT*1.0/(ZQUESTIONSTATS.ZWRONGCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT) AS PERCENT FROM ZQUESTION "
					+ "INNER JOIN ZQUESTIONSTATS ON ZQUESTION.ZID = ZQUESTIONSTATS.ZQUESTION "
				+" WHERE ZQUESTIONSTATS.ZRIGHTCOUNT = 0 AND ZQUESTIONSTATS.ZWRONGCOUNT > 0 ";
		} else if (mode == MostWrongActivity.MODE_WRONG_50_100) {
			query = "SELECT ZQUESTION.ZID,ZQUESTION.ZQUESTION,ZQUESTION.ZFRAGENKATALOG,ZQUESTIONSTATS.ZRIGHTCOUNT,ZQUESTIONSTATS.ZWRONGCOUNT, ZQUESTION.ZOLDID, ZQUESTIONSTATS.ZWRONGCOUNT*1.0/(ZQUESTIONSTATS.ZWRONGCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT) AS PERCENT FROM ZQUESTION "
					+"INNER JOIN ZQUESTIONSTATS ON ZQUESTION.ZID = ZQUESTIONSTATS.ZQUESTION "
				+" WHERE  ROUND((100 * ZQUESTIONSTATS.ZWRONGCOUNT)/(ZQUESTIONSTATS.ZWRONGCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT)) >= 50 "
				+" AND ROUND((100 * ZQUESTIONSTATS.ZWRONGCOUNT)/(ZQUESTIONSTATS.ZWRONGCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT)) < 100 ";	
		} else if (mode == MostWrongActivity.MODE_WRONG_25_50) {
			query = "SELECT ZQUESTION.ZID,ZQUESTION.ZQUESTION,ZQUESTION.ZFRAGENKATALOG,ZQUESTIONSTATS.ZRIGHTCOUNT,ZQUESTIONSTATS.ZWRONGCOUNT, ZQUESTION.ZOLDID, ZQUESTIONSTATS.ZWRONGCOUNT*1.0/(ZQUESTIONSTATS.ZWRONGCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT) AS PERCENT FROM ZQUESTION "
					+"INNER JOIN ZQUESTIONSTATS ON ZQUESTION.ZID = ZQUESTIONSTATS.ZQUESTION "
				+" WHERE  ROUND((100 * ZQUESTIONSTATS.ZWRONGCOUNT)/(ZQUESTIONSTATS.ZWRONGCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT)) >= 25 "
				+" AND ROUND((100 * ZQUESTIONSTATS.ZWRONGCOUNT)/(ZQUESTIONSTATS.ZWRONGCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT)) < 50 ";	
		} else if (mode == MostWrongActivity.MODE_WRONG_25) {
			// Under 25 but above 0: 1 wrong of 5 gives 100 / 5 = 20. A share that truncates to 0
			// needs at least 101 answers, and then belongs to no band.
			query = "SELECT ZQUESTION.ZID,ZQUESTION.ZQUESTION,ZQUESTION.ZFRAGENKATALOG,ZQUESTIONSTATS.ZRIGHTCOUNT,ZQUESTIONSTATS.ZWRONGCOUNT, ZQUESTION.ZOLDID, ZQUESTIONSTATS.ZWRONGCOUNT*1.0/(ZQUESTIONSTATS.ZWRONGCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT) AS PERCENT FROM ZQUESTION "
					+"INNER JOIN ZQUESTIONSTATS ON ZQUESTION.ZID = ZQUESTIONSTATS.ZQUESTION "
				+" WHERE  ROUND((100 * ZQUESTIONSTATS.ZWRONGCOUNT)/(ZQUESTIONSTATS.ZWRONGCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT)) > 0 "
				+" AND ROUND((100 * ZQUESTIONSTATS.ZWRONGCOUNT)/(ZQUESTIONSTATS.ZWRONGCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT)) < 25 ";	
		} else if (mode == MostWrongActivity.MODE_RIGHT) {	
			query = "SELECT ZQUESTION.ZID,ZQUESTION.ZQUESTION,ZQUESTION.ZFRAGENKATALOG,ZQUESTIONSTATS.ZRIGHTCOUNT,ZQUESTIONSTATS.ZWRONGCOUNT, ZQUESTION.ZOLDID, ZQUESTIONSTATS.ZWRONGCOUNT*1.0/(ZQUESTIONSTATS.ZWRONGCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT) AS PERCENT FROM ZQUESTION "
					+"INNER JOIN ZQUESTIONSTATS ON ZQUESTION.ZID = ZQUESTIONSTATS.ZQUESTION "
				+" WHERE ZQUESTIONSTATS.ZWRONGCOUNT = 0 AND  ZQUESTIONSTATS.ZRIGHTCOUNT > 0 ";	
		}
		
		// getSelectedClassNumbers already yields the numbers stored in ZTYPE, so typeIds is not used here,
		// unlike in the count methods.
		ArrayList<Integer> classlist = prefs.getSelectedClassNumbers();
		
		query += "AND (ZQUESTION.ZTYPE LIKE '%," + classlist.get(0) + ",%' ";
		
		for(Integer i = 1 ; i < classlist.size() ; i++) {
			query += " OR ZQUESTION.ZTYPE LIKE '%," + classlist.get(i) + ",%' ";
		}	
		query += ") ";	

		
		// Ties in share are ordered by more wrong answers, then by fewer right ones.
		query += "ORDER BY PERCENT DESC,ZQUESTIONSTATS.ZWRONGCOUNT DESC, ZQUESTIONSTATS.ZRIGHTCOUNT ASC";
		
		IndexLookup.indexOfValue("info",query);
		
		cursor = db.rawQuery(query, new String[0]);

		cursor.moveToFirst();
		
		MostWrongItem tempItem;
		
		while(!cursor.isAfterLast()) {	
			String question = cursor.getString(cursor.getColumnIndex("ZQUESTION"));

			// Question text has its bracket and brace markup removed before display.
			tempItem = new MostWrongItem(
				cursor.getInt(cursor.getColumnIndex("ZID")),
				Question.stripBraces(Question.stripBrackets(question)),
                    cursor.getString(cursor.getColumnIndex("ZFRAGENKATALOG")),
                    cursor.getInt(cursor.getColumnIndex("ZRIGHTCOUNT")),
                    cursor.getInt(cursor.getColumnIndex("ZWRONGCOUNT")));
			out.add(tempItem);

			cursor.moveToNext(); 
		}

	
		cursor.close();	
		return out;
	}
	
	/**
	 * Counts what getMostWrongIds returns for the same mode. The LEFT JOIN keeps questions without
	 * stats, but each band condition needs non-null counts, so those questions drop out. The ORDER
	 * BY does not change a single COUNT row.
	 */
	public Integer countMostWrong(Integer mode) {
		String query;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor;
		
		if(prefs == null) {
			prefs = new DemoLicense(context);
		}
		
		query = "SELECT COUNT(*) FROM ZQUESTION LEFT JOIN ZQUESTIONSTATS ON ZQUESTION.ZID = ZQUESTIONSTATS.ZQUESTION ";
		
		if(mode == MostWrongActivity.MODE_WRONG_100) {
			query = "SELECT COUNT(*) FROM ZQUESTION LEFT JOIN ZQUESTIONSTATS ON ZQUESTION.ZID = ZQUESTIONSTATS.ZQUESTION "
				+" WHERE ZQUESTIONSTATS.ZRIGHTCOUNT = 0 AND ZQUESTIONSTATS.ZWRONGCOUNT > 0 ";
		} else if (mode == MostWrongActivity.MODE_WRONG_50_100) {
			query = "SELECT COUNT(*) FROM ZQUESTION LEFT JOIN ZQUESTIONSTATS ON ZQUESTION.ZID = ZQUESTIONSTATS.ZQUESTION "
				+" WHERE  ROUND((100 * ZQUESTIONSTATS.ZWRONGCOUNT)/(ZQUESTIONSTATS.ZWRONGCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT)) >= 50 "
				+" AND ROUND((100 * ZQUESTIONSTATS.ZWRONGCOUNT)/(ZQUESTIONSTATS.ZWRONGCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT)) < 100 ";	
		} else if (mode == MostWrongActivity.MODE_WRONG_25_50) {
			query = "SELECT COUNT(*) FROM ZQUESTION LEFT JOIN ZQUESTIONSTATS ON ZQUESTION.ZID = ZQUESTIONSTATS.ZQUESTION "
				+" WHERE  ROUND((100 * ZQUESTIONSTATS.ZWRONGCOUNT)/(ZQUESTIONSTATS.ZWRONGCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT)) >= 25 "
				+" AND ROUND((100 * ZQUESTIONSTATS.ZWRONGCOUNT)/(ZQUESTIONSTATS.ZWRONGCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT)) < 50 ";	
		} else if (mode == MostWrongActivity.MODE_WRONG_25) {
			query = "SELECT COUNT(*) FROM ZQUESTION LEFT JOIN ZQUESTIONSTATS ON ZQUESTION.ZID = ZQUESTIONSTATS.ZQUESTION "
					+" WHERE  ROUND((100 * ZQUESTIONSTATS.ZWRONGCOUNT)/(ZQUESTIONSTATS.ZWRONGCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT)) > 0 "
					+" AND ROUND((100 * ZQUESTIONSTATS.ZWRONGCOUNT)/(ZQUESTIONSTATS.ZWRONGCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT)) < 25 ";	
		} else if (mode == MostWrongActivity.MODE_RIGHT) {	
			query = "SELECT COUNT(*) FROM ZQUESTION LEFT JOIN ZQUESTIONSTATS ON ZQUESTION.ZID = ZQUESTIONSTATS.ZQUESTION "
					+" WHERE  ZQUESTIONSTATS.ZWRONGCOUNT = 0 AND  ZQUESTIONSTATS.ZRIGHTCOUNT > 0 ";	
		}
		
		ArrayList<Integer> classlist = prefs.getSelectedClassNumbers();
		
		query += "AND (ZQUESTION.ZTYPE LIKE '%," + classlist.get(0) + ",%' ";
		
		for(Integer i = 1 ; i < classlist.size() ; i++) {
			query += " OR ZQUESTION.ZTYPE LIKE '%," + classlist.get(i) + ",%' ";
		}	
		query += ") ";	

		
		query += "ORDER BY ZQUESTIONSTATS.ZWRONGCOUNT DESC";
		
		IndexLookup.indexOfValue("info",query);
		
		cursor = db.rawQuery(query, new String[0]);

		cursor.moveToFirst();
		
		Integer count = cursor.getInt(0);
	
		cursor.close();	
		return count;
	}
		
	/**
	 * Returns ids in the same order and under the same filters as getMostWrongQuestions, so
	 * positions in the two lists correspond.
	 */
	public ArrayList<Integer> getMostWrongIds(Integer mode) {
		String query;
		ArrayList<Integer> out = new ArrayList<Integer>();
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor;
		
		if(prefs == null) {
			prefs = new DemoLicense(context);
		}
		
		query = "SELECT ZQUESTION.ZID,ZQUESTIONSTATS.ZWRONGCOUNT*1.0/(ZQUESTIONSTATS.ZWRONGCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT) AS PERCENT FROM ZQUESTION LEFT JOIN ZQUESTIONSTATS ON ZQUESTION.ZID = ZQUESTIONSTATS.ZQUESTION ";
		
		if(mode == MostWrongActivity.MODE_WRONG_100) {
			query = "SELECT ZQUESTION.ZID,ZQUESTIONSTATS.ZWRONGCOUNT*1.0/(ZQUESTIONSTATS.ZWRONGCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT) AS PERCENT FROM ZQUESTION LEFT JOIN ZQUESTIONSTATS ON ZQUESTION.ZID = ZQUESTIONSTATS.ZQUESTION "
				+"WHERE ZQUESTIONSTATS.ZRIGHTCOUNT = 0 AND ZQUESTIONSTATS.ZWRONGCOUNT > 0 ";
		} else if (mode == MostWrongActivity.MODE_WRONG_50_100) {
			query = "SELECT ZQUESTION.ZID,ZQUESTIONSTATS.ZWRONGCOUNT*1.0/(ZQUESTIONSTATS.ZWRONGCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT) AS PERCENT FROM ZQUESTION LEFT JOIN ZQUESTIONSTATS ON ZQUESTION.ZID = ZQUESTIONSTATS.ZQUESTION "
				+"WHERE ROUND((100 * ZQUESTIONSTATS.ZWRONGCOUNT)/(ZQUESTIONSTATS.ZWRONGCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT)) >= 50 "
				+" AND ROUND((100 * ZQUESTIONSTATS.ZWRONGCOUNT)/(ZQUESTIONSTATS.ZWRONGCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT)) < 100 ";	
		} else if (mode == MostWrongActivity.MODE_WRONG_25_50) {
			query = "SELECT ZQUESTION.ZID,ZQUESTIONSTATS.ZWRONGCOUNT*1.0/(ZQUESTIONSTATS.ZWRONGCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT) AS PERCENT FROM ZQUESTION LEFT JOIN ZQUESTIONSTATS ON ZQUESTION.ZID = ZQUESTIONSTATS.ZQUESTION "
				+"WHERE ROUND((100 * ZQUESTIONSTATS.ZWRONGCOUNT)/(ZQUESTIONSTATS.ZWRONGCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT)) >= 25 "
				+" AND ROUND((100 * ZQUESTIONSTATS.ZWRONGCOUNT)/(ZQUESTIONSTATS.ZWRONGCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT)) < 50 ";	
		} else if (mode == MostWrongActivity.MODE_WRONG_25) {
			query = "SELECT ZQUESTION.ZID,ZQUESTIONSTATS.ZWRONGCOUNT*1.0/(ZQUESTIONSTATS.ZWRONGCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT) AS PERCENT FROM ZQUESTION LEFT JOIN ZQUESTIONSTATS ON ZQUESTION.ZID = ZQUESTIONSTATS.ZQUESTION "
					+"WHERE ROUND((100 * ZQUESTIONSTATS.ZWRONGCOUNT)/(ZQUESTIONSTATS.ZWRONGCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT)) > 0 "
					+" AND ROUND((100 * ZQUESTIONSTATS.ZWRONGCOUNT)/(ZQUESTIONSTATS.ZWRONGCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT)) < 25 ";	
		} else if (mode == MostWrongActivity.MODE_RIGHT) {	
			query = "SELECT ZQUESTION.ZID,ZQUESTIONSTATS.ZWRONGCOUNT*1.0/(ZQUESTIONSTATS.ZWRONGCOUNT+ZQUESTIONSTATS.ZRIGHTCOUNT) AS PERCENT FROM ZQUESTION LEFT JOIN ZQUESTIONSTATS ON ZQUESTION.ZID = ZQUESTIONSTATS.ZQUESTION "
					+"WHERE ZQUESTIONSTATS.ZWRONGCOUNT = 0 AND  ZQUESTIONSTATS.ZRIGHTCOUNT > 0 ";	
		}
		
		ArrayList<Integer> classlist = prefs.getSelectedClassNumbers();
		
		query += "AND (ZQUESTION.ZTYPE LIKE '%," + classlist.get(0) + ",%' ";
		
		for(Integer i = 1 ; i < classlist.size() ; i++) {
			query += " OR ZQUESTION.ZTYPE LIKE '%," + classlist.get(i) + ",%' ";
		}	
		query += ") ";	

		query += "ORDER BY PERCENT DESC,ZQUESTIONSTATS.ZWRONGCOUNT DESC, ZQUESTIONSTATS.ZRIGHTCOUNT ASC";

		
		cursor = db.rawQuery(query, new String[0]);
		
		cursor.moveToFirst();
		
		while(!cursor.isAfterLast()) {	
			
			out.add(cursor.getInt(cursor.getColumnIndex("ZID")));
			cursor.moveToNext(); 
		}	

		cursor.close();	
		return out;
	}
	
	/**
	 * Searches questions of the set for q in the question text, catalog number, three answers,
	 * pre-text and comment, limited to the class numbers in clid. It returns unique results in
	 * sorted order; a null or empty clid yields an empty list.
	 */
	public ArrayList<SingleSearchResult> searchQuestions(String q, ArrayList<Integer> clid, String testSetName) {
        q = q.trim();
		ArrayList<SingleSearchResult> result = new ArrayList<SingleSearchResult>();
		Cursor cursor; //question master 
		if(clid != null) {
			if(clid.size() > 0) {
					SQLiteDatabase db = getReadableDatabase();
					// LIKE '%%' would match every row, so a blank term is replaced by a fixed
					// symbol string before the query is built.
					if(q.equals("")) {
				 		q = "!@#$%^&*()";
					}
					
					// escape single quotes of the search term
					String query;
					// Doubling single quotes keeps the term inside its SQL string literal.
					String querySafe = q.replaceAll("'", "''");

					 query = "SELECT ZID, ZFRAGENKATALOG, ZQUESTION, ZOLDID FROM ZQUESTION WHERE ZQUESTION.ZSETNAME = '" + testSetName + "'"
			                    + " AND (ZQUESTION LIKE '%" + querySafe + "%'  OR ZFRAGENKATALOG LIKE '%" + querySafe + "%' OR ZANSWER1 LIKE '%" + querySafe + "%' OR ZANSWER2 LIKE '%" + querySafe + "%' OR ZANSWER3 LIKE '%" + querySafe + "%'"
			                    + " OR ZPRETEXT LIKE '%" + querySafe + "%' OR ZKOMMENTAR LIKE '%" + querySafe + "%') ";

					query += " AND (ZTYPE LIKE '%," + clid.get(0) + ",%' ";
					
					// the match counter continues from the class loop's final value
					Integer matches;
					for(matches = 1; matches < clid.size(); ++matches) {
						query += " OR ZTYPE LIKE '%," + clid.get(matches) + ",%'";
					}
					query += ")";
					IndexLookup.indexOfValue(""+ querySafe,""+query);
					cursor = db.rawQuery(query, new String[0]);
		           
		            cursor.moveToFirst();
		            
		            while (cursor.isAfterLast() == false) {
						// If the item is a variation, display the master question
						String mappedSource;
						// A positive ZOLDID marks a variation. The master's text is loaded and
						// passed to Question.fillPlaceholders together with the variation's text,
						// and the result is shown instead of the variation's own text.
						if(cursor.getInt(cursor.getColumnIndex("ZOLDID")) > 0) {
							Cursor variationCursor = db.rawQuery("SELECT ZID, ZFRAGENKATALOG, ZQUESTION, ZOLDID FROM " +
                                    "ZQUESTION WHERE (ZID = " +
                                    cursor.getInt(cursor.getColumnIndex("ZOLDID")) +
                                    ")", new String[0]);
							variationCursor.moveToFirst();

							mappedSource = variationCursor.getString(cursor.getColumnIndex("ZQUESTION"));
							variationCursor.close();

							mappedSource = Question.fillPlaceholders(mappedSource,
									cursor.getString(cursor.getColumnIndex("ZQUESTION")));
						} else {
							mappedSource = cursor.getString(cursor.getColumnIndex("ZQUESTION"));
						}

						result.add(new SingleSearchResult(
								cursor.getInt(cursor.getColumnIndex("ZID")),
								cursor.getString(cursor.getColumnIndex("ZFRAGENKATALOG")),
								Question.stripBrackets(
										Question.stripBraces(
												mappedSource
										)
								),
								querySafe, matches));

						IndexLookup.indexOfValue(""+result.get(result.size()-1).code,""+result.get(result.size()-1).normalizedText);

						matches++;
						cursor.moveToNext(); 
		            } 
		
			// Duplicates are removed through a HashSet, so SingleSearchResult's equals and
			// hashCode decide what counts as the same. The set loses the query order, so the list
			// is then sorted by the type's natural order.
			HashSet<SingleSearchResult> uniqueResults = new HashSet<>();
			uniqueResults.addAll(result);
			result.clear();
			result.addAll(uniqueResults);
			Collections.sort(result);
		} 
	}
	
		
	return result;
}

	/**
	 * Maps ZNUMBER to ZNAME for every class. A repeated number keeps the row read last.
	 */
	public HashMap<Integer,String> getClassNames() {
		SQLiteDatabase db = getReadableDatabase();
		HashMap<Integer,String> classes = new HashMap<Integer,String>();
		
		String query = "SELECT ZNUMBER, ZNAME FROM ZCLASS ";
	
		Cursor cursor = db.rawQuery(query, new String[0]);

		cursor.moveToFirst();
	
		while(cursor.isAfterLast() == false) {
			classes.put(cursor.getInt(cursor.getColumnIndex("ZNUMBER")),
					cursor.getString(cursor.getColumnIndex("ZNAME")));
			cursor.moveToNext(); 
		}
		cursor.close();
		return classes;
	}
	
	/**
	 * Maps class names to allowed error points, taking the first-time rows or the other rows
	 * depending on isErsterwerb. A ZTESTCLASS with no ZCLASS row is stored under the null key,
	 * which HashMap accepts.
	 */
	public HashMap<String,Integer> getErrorPointsAllowed() {
		DemoLicense prefs = new DemoLicense(context);
		SQLiteDatabase db = getReadableDatabase();
		HashMap<String,Integer> result = new HashMap<String,Integer>();
		 	
		String query;
		
		HashMap<Integer,String> classes = new HashMap<Integer,String>();
		classes = getClassNames();
		 
		Cursor cursor;
		
		if(prefs.isErsterwerb()) {
			query = "SELECT ZTESTCLASS, ZERRORPOINTSALLOWED FROM ZERRORPOINTS "
					+ "WHERE ZISFIRST = 1";
		} else {
			query = "SELECT ZTESTCLASS, ZERRORPOINTSALLOWED FROM ZERRORPOINTS "
					+ "WHERE ZISFIRST = 0";
		}

		cursor = db.rawQuery(query, new String[0]);

		cursor.moveToFirst();
		while(cursor.isAfterLast() == false) {
			result.put(classes.get(cursor.getInt(cursor.getColumnIndex("ZTESTCLASS"))),
					cursor.getInt(cursor.getColumnIndex("ZERRORPOINTSALLOWED")));
			cursor.moveToNext(); 
		}
		cursor.close();
				
		return result;
	}
	
	/**
	 * Appends one ZTESTSTATS row and raises the tests-done count. The timestamp follows the
	 * ddMMyyyyHHmmss pattern, so as text it does not sort in time order across days.
	 */
	public void saveTestResult(Integer tid, Integer points, Integer basicpoints, Integer points2, Integer classpoints, Integer result) {
		SQLiteDatabase db = getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("ZTEST", tid);
		cv.put("ZBASICERRORPOINTS", points);
		cv.put("ZTOTALBASICPOINTS", basicpoints);
		cv.put("ZEXTENDEDERRORPOINTS", points2);
		cv.put("ZTOTALCLASSPOINTS", classpoints);
		cv.put("ZRESULT", result);
		cv.put("ZTIMESTAMP", ""+ new SimpleDateFormat("ddMMyyyyHHmmss").format(new Date()));		
		db.insert("ZTESTSTATS", null, cv);
        RateReminder.incrementTestsDone(context);
	}
	
	/**
	 * klasse is a class number, which getClassNames turns into the name compared with
	 * ZTEST.ZKLASS. An unknown number puts the text null into that comparison.
	 */
	public ArrayList<AnswerResult> getTestResults(Integer klasse) {
		IndexLookup.indexOfName("TESTRESULT","TESTRESULT FOR CLASS "+ klasse);
		Map<Integer,String> classes = new HashMap<Integer,String>();
		ArrayList<AnswerResult> result = new ArrayList<AnswerResult>();
		
		classes = getClassNames();
		 
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor;
		 
		String query = "SELECT * FROM ZTESTSTATS LEFT JOIN ZTEST ON ZTESTSTATS.ZTEST = ZTEST.ZID "
		 		+ "WHERE ZTEST.ZKLASS = '" + classes.get(klasse) + "'";
		cursor = db.rawQuery(query, new String[0]);
		IndexLookup.indexOfName("TESTRESYULT","sql "+ query );

		cursor.moveToFirst();
		
		while(cursor.isAfterLast() == false) {
			IndexLookup.indexOfName("TESTRESULT","TEST STATS LOOP TS = "+ cursor.getString(cursor.getColumnIndex("ZTIMESTAMP")));
			result.add(new AnswerResult(
					context,
					cursor.getInt(cursor.getColumnIndex("ZBASICERRORPOINTS")),
					cursor.getInt(cursor.getColumnIndex("ZTOTALBASICPOINTS")),
					cursor.getInt(cursor.getColumnIndex("ZEXTENDEDERRORPOINTS")),
					cursor.getInt(cursor.getColumnIndex("ZTOTALCLASSPOINTS")),
					cursor.getInt(cursor.getColumnIndex("ZRESULT")),
					cursor.getString(cursor.getColumnIndex("ZTIMESTAMP")) ));
			
			cursor.moveToNext(); 
		}
		cursor.close();
		
		return result;
	}
	
	/**
	 * Returns the wrong share as a whole percent with integer division: 1 wrong of 3 gives 33.
	 * Returns null when no stats row matches. With both counts 0 the division yields NULL, and
	 * getInt reads that as 0.
	 */
	public Integer getWrongPercent(Integer id) {
		Integer out;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor;
		 
		String query = "SELECT ROUND((ZWRONGCOUNT * 100)/(ZWRONGCOUNT + ZRIGHTCOUNT)) FROM ZQUESTIONSTATS WHERE (ZWRONGCOUNT IS NOT NULL OR ZRIGHTCOUNT IS NOT NULL) AND ZQUESTION = " + id;

		cursor = db.rawQuery(query, new String[0]);
		
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();		
			out = cursor.getInt(0);
			cursor.close();
		} else {
			cursor.close();
			return null;
		}	
		return out;
	}
	
	/**
	 * Deletes all saved test results and resets the tests-done count to match.
	 */
	public void clearTestStats() {
		SQLiteDatabase db = getWritableDatabase();
		String query = "DELETE FROM ZTESTSTATS";
		db.execSQL(query);
        RateReminder.setTestsDone(context, 0);
	}
	
	/**
	 * Deletes every per-question stat and resets RateReminder's question totals to 0, so they stay
	 * in step with the empty table.
	 */
	public void clearStats() {
		SQLiteDatabase db = getWritableDatabase();
		String query = "DELETE FROM ZQUESTIONSTATS";
        RateReminder.setQuestionsAll(context, 0);
        RateReminder.setQuestionsDone(context, 0);
        db.execSQL(query);
	}

	/**
	 * Parses exported stats XML and inserts one ZQUESTIONSTATS row for each closing question
	 * element. An error element returns the string resource named by its text, and a setname that
	 * differs from the current test set returns a mismatch message, both before anything is
	 * inserted.
	 */
	public String importStats(String xml, boolean licence, DemoLicense prefs) throws IOException, XmlPullParserException {
		SQLiteDatabase db = getWritableDatabase();
		
		ContentValues cv = new ContentValues();

		ArrayList<ContentValues> cvArr = new ArrayList<ContentValues>();
		 
		// we need to parse XML file
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
	    factory.setNamespaceAware(true);
	    XmlPullParser xpp = factory.newPullParser();
		
	    xpp.setInput( new StringReader(xml) );
	    int eventType = xpp.getEventType();
		
		// These values are not reset after each question, so a question element that lacks a child
		// reuses the previous question's value.
		String qid, made, wrong, diff, res = "0";
		Integer qid_i, made_i, wrong_i, diff_i;
		Integer res_i;

        qid = "0";
		made = "0";
		wrong = "0";
		diff = "0";
		res = "0";
		qid_i = 0;
		made_i = 0;
		wrong_i = 0;
		diff_i = 0;
        res_i=0;


		
		Integer insertQuestions = 0;

		while (eventType != XmlPullParser.END_DOCUMENT) {
		    if(eventType == XmlPullParser.START_TAG) {	    	
		    	// getIdentifier returns 0 for an unknown name, and getString(0) then throws
		    	// Resources.NotFoundException.
		    	if(xpp.getName().equals("error")) {

		    		xpp.next();
		    		String errStr = xpp.getText();
		    		int resId = context.getResources().getIdentifier(errStr, "string", 
		    				context.getPackageName()); 
		    		return context.getString(resId);
		    	} else if (xpp.getName().equals("licence")) {
		    		// A licence element clears all stats at once during parsing, before the size
		    		// check below is applied.
		    		this.clearStats();
		    	} else if (xpp.getName().equals("setname")) {
		    		xpp.next();
		    		String setName = xpp.getText();
		    		if(!prefs.getTestSet().equals(setName)) {
		    			return context.getString(R.string.cSYNC_TESTSET_DOESNT_MATCH);
		    		}
		    	} else if (xpp.getName().equals("question")) {
		    		// The first attribute of question is taken as its id, whatever that attribute
		    		// is named.
		    		qid = xpp.getAttributeValue(0);
		    	} else if (xpp.getName().equals("result")) {
		    		xpp.next();
		    		res = xpp.getText();
		    	} else if (xpp.getName().equals("made")) {
		    		xpp.next();
		    		made = xpp.getText();
		    	} else if (xpp.getName().equals("wrong")) {
		    		xpp.next();
		    		wrong = xpp.getText();
		    	} else if (xpp.getName().equals("difficult")) {
		    		xpp.next();
		    		diff = xpp.getText();
		    	} else if (xpp.getName().equals("product")) {
		    		xpp.next();
	    		}
		    } else if(eventType == XmlPullParser.END_TAG) {		    	   		
		    	if(xpp.getName().equals("question")) {
		    		
		    		try {
		    			qid_i = Integer.parseInt(qid);
		    		} catch (Exception e) {
		    			qid_i = 0;
		    		}

		    		try {
		    			made_i = Integer.parseInt(made);
		    		} catch (Exception e) {
		    			made_i = 0;
		    		}
		    		try {
		    			wrong_i = Integer.parseInt(wrong);
		    		} catch (Exception e) {
		    			wrong_i = 0;
		    		}
		    		try {
		    			diff_i = Integer.parseInt(diff);
		    		} catch (Exception e) {
		    			diff_i = 0;
		    		}
		    		// An unparsable result becomes null, stored as SQL NULL, while the other
		    		// unparsable fields become 0.
		    		try {
		    			res_i = Integer.parseInt(res);
		    		} catch (Exception e) {
		    			res_i = null;
		    		}
		    		
		    		cv = new ContentValues();
		    		cv.put("ZQUESTION", qid_i);
		    		cv.put("ZDIFFICULT", diff_i);
		    		// The right count is derived as made minus wrong: made 5 and wrong 2 give 3.
		    		cv.put("ZRIGHTCOUNT", made_i - wrong_i);
		    		cv.put("ZWRONGCOUNT", wrong_i);
		    		cv.put("ZLASTRESULT", res_i);
		    		cvArr.add(cv);
		    		++insertQuestions;
		    	}
		    }
			eventType = xpp.next();
		}

		String output = "";
		// Without licence, 300 or more parsed questions are refused and nothing is inserted.
		// Accepted rows are inserted in one transaction and committed together.
		if(cvArr.size() < 300 || licence) {

			db.beginTransaction();

			for(int i= 0 ; i < cvArr.size() ; i++) {
				db.insert("ZQUESTIONSTATS", null, cvArr.get(i));
			}
			db.setTransactionSuccessful();
			db.endTransaction();
			output = context.getString(R.string.cDOWNLOAD_SUCCESS);
		} else {
			output = context.getString(R.string.cDOWNLOAD_OVER_300);
		}
		
		return output;
	}
			
	/**
	 * Serializes every stats row as id:last:difficult:wrong:right followed by a comma. Rows
	 * without answers leave the last-result field empty, so question 12 with difficult 1 becomes
	 * 12::1:0:0,. A null ZLASTRESULT on an answered row is written as the text null.
	 */
	public String exportStats() {
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor;
		 
		String query = "SELECT * FROM ZQUESTIONSTATS";

		cursor = db.rawQuery(query, new String[0]);
		String output = "";
		cursor.moveToFirst();
		
		while(cursor.isAfterLast() == false) {
			if(cursor.getInt(cursor.getColumnIndex("ZWRONGCOUNT")) + cursor.getInt(cursor.getColumnIndex("ZRIGHTCOUNT")) > 0) {
				output += cursor.getInt(cursor.getColumnIndex("ZQUESTION")) + ":";
				output += cursor.getString(cursor.getColumnIndex("ZLASTRESULT")) + ":";
				output += cursor.getInt(cursor.getColumnIndex("ZDIFFICULT")) + ":";
				output += cursor.getInt(cursor.getColumnIndex("ZWRONGCOUNT")) + ":";
				output += cursor.getInt(cursor.getColumnIndex("ZRIGHTCOUNT")) + ",";
			} else { // stats without any answers

				output += cursor.getInt(cursor.getColumnIndex("ZQUESTION")) + "::";
				output += cursor.getInt(cursor.getColumnIndex("ZDIFFICULT")) + ":";
				output += cursor.getInt(cursor.getColumnIndex("ZWRONGCOUNT")) + ":";
				output += cursor.getInt(cursor.getColumnIndex("ZRIGHTCOUNT")) + ",";
			}
			cursor.moveToNext();
		}
		cursor.close();
				
		return output;
	}
	
	/**
	 * Picks one random row among the master qid and its variations, the rows whose ZOLDID is qid.
	 * Returns null when neither exists.
	 */
	public Question getRandomVariant(Integer qid) {
		Question out=null;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor;
		
		String query = "SELECT * FROM ZQUESTION WHERE ZOLDID = " + qid + " OR ZID = " + qid + " " +
                "ORDER BY RANDOM() LIMIT 1"
				;
		cursor = db.rawQuery(query, new String[0]);
		if(cursor.getCount() > 0) {

			cursor.moveToFirst();
			out = new Question(cursor, context);
		}
		cursor.close();
		return out; 
	}
	
	/**
	 * Resolves qid to its master: its ZOLDID when positive, otherwise qid itself, also when qid
	 * has no row. The master is loaded through getQuestion. A random member of the master's family
	 * other than qid, or any member when fromAllCatalogs is true, is merged after it, and null is
	 * returned when no such member exists.
	 */
	public Question getVariationPair(Integer qid, boolean fromAllCatalogs) {
		// We will use this as temporary variable in order to get the master of the variation
		Question out = null;
		SQLiteDatabase db = getReadableDatabase();
		Cursor cursor;
		
		// First find out the master
		// if this is a master though this will go to ZID
		cursor = db.rawQuery("SELECT ZOLDID FROM ZQUESTION WHERE ZID = " + qid + " LIMIT 1", new String[0]);
		Integer masterId;
		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			if(cursor.getInt(0) > 0) { // if we are on a variation 
				masterId = cursor.getInt(0);
			} else { 
				masterId = qid;
			}
		} else {
			masterId = qid;
		}
		out = getQuestion(masterId);
		
		cursor.close();
		// Now produce the random one that is not the same

		String query = "SELECT * FROM ZQUESTION WHERE (ZOLDID = " + masterId + " OR ZID = " + masterId + ") AND ZID <> " + qid + " " +
				"ORDER BY RANDOM() LIMIT 1";
		if(fromAllCatalogs) {
			query = "SELECT * FROM ZQUESTION WHERE ZOLDID = " + masterId + " OR ZID = " + masterId + " " +
					"ORDER BY RANDOM() LIMIT 1"
					;
		}

		cursor = db.rawQuery(query, new String[0]);

		if(cursor.getCount() > 0) {
			cursor.moveToFirst();
			Question q = new Question(cursor, context);
			// The picked question's difficulty comes from its own stats row.
			q.setDifficult(this.isDifficult(q.getNumber()));
			IndexLookup.indexOfName("VARIATION", "" + q.getNumber() + " " + q.getQuestionText());
			out = Question.merge(out, q);
		} else {
			out = null;
		}
		return out; 

	} 
	
	/**
	 * Returns an open cursor over the stats joined with their question's catalog number, and the
	 * caller must close it. For set 15 only questions whose ZUPDATED is '0' are included.
	 */
	public Cursor getStatsCursor() {
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor qstat;

		prefs = new DemoLicense(context);
		String query; 

		if(prefs.getTestSetNo() == 15) {
			String sql2 = "SELECT ZQUESTIONSTATS.ZQUESTION, ZQUESTIONSTATS.ZRIGHTCOUNT, ZQUESTIONSTATS.ZWRONGCOUNT, ZQUESTIONSTATS.ZDIFFICULT, ZQUESTIONSTATS.ZLASTRESULT, ZQUESTION.ZFRAGENKATALOG FROM ZQUESTIONSTATS "
					+ "LEFT JOIN ZQUESTION ON ZQUESTIONSTATS.ZQUESTION = ZQUESTION.ZID";
			query = sql2 + " WHERE ZQUESTION.ZUPDATED = '0'";
		} else {
			query = "SELECT ZQUESTIONSTATS.ZQUESTION, ZQUESTIONSTATS.ZRIGHTCOUNT, ZQUESTIONSTATS.ZWRONGCOUNT, ZQUESTIONSTATS.ZDIFFICULT, ZQUESTIONSTATS.ZLASTRESULT, ZQUESTION.ZFRAGENKATALOG FROM ZQUESTIONSTATS "
				+ "LEFT JOIN ZQUESTION ON ZQUESTIONSTATS.ZQUESTION = ZQUESTION.ZID";
		}
	    
		qstat = db.rawQuery(query,new String[0]);
		return qstat;	
	}
	
	/**
	 * Does nothing when the stored set already equals testSetNo; a missing value counts as 14.
	 * Otherwise it runs the same upgrade as onUpgrade, and returns and stores the new set number
	 * only after the tables have been replaced and DBINITIALIZED set. A set without its asset
	 * throws an IOException and changes nothing.
	 */
	public void changeTestSet(int testSetNo) throws IOException, InterruptedException {
		IndexLookup.indexOfName("DatabaseHelper","changeTestSet to "+ testSetNo);
		SQLiteDatabase db = getWritableDatabase();
		Cursor qstats;
		int newSet = testSetNo;

		SharedPreferences s = context.getSharedPreferences("userDetails", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = s.edit();

		// Work starts only when the set stored under testSetNo, read with default 14, differs from
		// the requested one.
		if(s.getInt("testSetNo", 14) != newSet) {      
			// a set whose asset can't be opened fails here, before any table or flag is touched
			context.getAssets().open("FS" + newSet + ".mp3").close();
			qstats = getStatsCursor();
			qstats.close();
			IndexLookup.indexOfName("DB", "qstats");  

            // We update the shared preferences about DB initialization
			IndexLookup.indexOfName("DatabaseHelper", "DBINITIALIZED = false");
			editor.putBoolean("DBINITIALIZED", false);
			editor.apply();

			IndexLookup.indexOfName("DB", "qstats");
            prefs = new DemoLicense(context);

            Gate upgradeDoneGate = new Gate();
            upgradeDatabase(db, newSet, true, upgradeDoneGate);
            IndexLookup.indexOfName("DatabaseHelper","waiting for upgrade to finish");
            // The gate opens as soon as UpgradeDbTask's background step runs, so this alone does
            // not mean the tables are replaced.
            upgradeDoneGate.await();
            // the gate opens before the stats task has replaced the tables; that task sets
            // DBINITIALIZED once they are
            while(!s.getBoolean("DBINITIALIZED", false)) {
                // Polls every 100 ms with no upper bound. apply updates the in-memory preferences
                // at once, so the stats task's write is seen here without waiting for disk.
                Thread.sleep(100);
            }
			IndexLookup.indexOfName("DatabaseHelper","upgrade done");
            prefs = new DemoLicense(context);
			prefs.setTestSetNo(testSetNo);
			IndexLookup.indexOfName("DatabaseHelper","changeTestSet done");
        }
	}
	
	/**
	 * Moves each stats row in qstats from its old question id to the id with the same catalog
	 * number in the attached testsetdb, and deletes the rows whose catalog number is not found
	 * there. Consumes and closes qstats.
	 */
	public void upgradeStats(SQLiteDatabase db, Cursor qstats) {
		qstats.moveToFirst();
		Integer masterid = 0;
		Integer updated = 0;
		Integer oldqid = 0;
		Integer dif = 0;
		Integer right = 0;
		Integer wrong = 0;
		Integer lastres = 0;

		prefs = new DemoLicense(context);
		int testSetNo = prefs.getTestSetNo();
		boolean ignoreBasic = testSetNo == 14;

		IndexLookup.indexOfName("SQL", "upgrade start");
		db.beginTransaction();
		while(qstats.isAfterLast() == false) {
			// Column 5 is the catalog number from the old question table. A stats row whose
			// question was missing there has null here, and the lookup for that finds nothing, so
			// the row is deleted.
			String tno = qstats.getString(5);
			int[] mids = findMasterIds(db, tno);
			masterid = mids[0];
			updated = mids[1];
			oldqid = qstats.getInt(0);
			// By operator precedence this condition holds exactly when masterid != 0, so updated
			// and ignoreBasic do not change the outcome. right, wrong, dif and lastres are only
			// read for the log line.
			if(masterid !=0 && updated == 0 && !ignoreBasic || masterid != 0){
			   	right = qstats.getInt(1);
			   	wrong = qstats.getInt(2);
				dif = qstats.getInt(3);
		  		lastres = qstats.getInt(4);
				IndexLookup.indexOfName("DB", "qid = 0 dif = "+qstats.getInt(3)+" right= "+qstats.getInt(1)+" wrong = "+qstats.getInt(2)+" last result = "+qstats.getInt(4));
				ContentValues cv = new ContentValues();
				// stored negated until the loop ends, so a later row's old id never matches an
				// already moved row
				cv.put("ZQUESTION", -masterid);

				IndexLookup.indexOfName("DatabaseHelper","updating stat id " + oldqid + " => " + masterid);

				int rows = db.update("main.ZQUESTIONSTATS", cv, "ZQUESTION=" + oldqid,new String[]{});
				IndexLookup.indexOfName("DB", "update "+ rows +" "+lastres+" "+right);
			} else {
				IndexLookup.indexOfName("DatabaseHelper", "stat not found: fk="+tno);
				db.delete("main.ZQUESTIONSTATS", "ZQUESTION="+oldqid, new String[]{});
			}
			qstats.moveToNext();

		}
		// Runs before the commit, so the negated ids are never visible outside the transaction.
		db.execSQL("UPDATE main.ZQUESTIONSTATS SET ZQUESTION = -ZQUESTION WHERE ZQUESTION < 0");
		db.setTransactionSuccessful();
		db.endTransaction();
		qstats.close();
		IndexLookup.indexOfName("SQL", "upgrade stop");
	}

	/**
	 * Looks up the new id and ZUPDATED flag for a catalog number in testsetdb. Returns {0, 0} when
	 * nothing matches and takes the first row when several do.
	 */
	private int[] findMasterIds(SQLiteDatabase db, String tno) {
		Cursor c;
		int qid_i;
		int updated;
		IndexLookup.indexOfName("DB","fk = "+tno);
		c = db.rawQuery("SELECT ZID,ZUPDATED FROM testsetdb.ZQUESTION WHERE ZFRAGENKATALOG = '"+ tno +"'", new String[0]);
		c.moveToFirst();
		if(c.getCount() > 0) {
			qid_i = c.getInt(0);
			updated = c.getInt(1);
		} else {
			updated = 0;
			qid_i = 0;
		}
		c.close();
		return new int[]{qid_i, updated};
	}

    /**
     * Returns the catalog numbers of video questions. An SQLiteException while reading yields the
     * entries gathered before it, which is an empty list when the query itself fails.
     */
    public ArrayList<String> getVideoFragenkatalogs() {
        ArrayList<String> out = new ArrayList<>();
        SQLiteDatabase db = getWritableDatabase();
        try {
            Cursor cursor = db.rawQuery("SELECT ZFRAGENKATALOG FROM ZQUESTION WHERE ZISVIDEO = 1 ", new String[0]);
            cursor.moveToFirst();

            while (cursor.isAfterLast() == false) {
                out.add(cursor.getString(0));
                cursor.moveToNext();
            }
            cursor.close();
        } catch(SQLiteException e) {

        }

        IndexLookup.indexOfKey("DB","questions with videos "+out.size());
        return out;
    }

    /**
     * Runs upgradeStats at once on the current thread, inside updateDatabase's transaction with
     * testsetdb attached.
     */
    private void runUpgradeTasks(SQLiteDatabase db, Context context, Cursor qstats) {
        IndexLookup.indexOfName("DatabaseHelper", "onPreExecute");
        IndexLookup.indexOfName("DatabaseHelper", "doInBackground");
        upgradeStats(db, qstats);
        IndexLookup.indexOfName("DatabaseHelper", "onPostExecute");
    }

    /**
     * For every question flagged with ZUPDATED > 0, deletes its stored video in both the WVGA and
     * HD folders plus its start and end images, then clears the flag. A catalog number such as
     * "1.2.03-101" becomes "1_2_03_101" before DefaultLicenceChecker.toFileName. File.delete
     * returns false for a missing file instead of throwing.
     */
    private void deleteOldMedia(SQLiteDatabase db) {
        Cursor nextCatalog = db.rawQuery("SELECT ZID,ZFRAGENKATALOG FROM ZQUESTION WHERE ZUPDATED > 0 ", new String[0]);
        nextCatalog.moveToFirst();

        while (!nextCatalog.isAfterLast()) {
            String ft = nextCatalog.getString(1);
            String videoName = DefaultLicenceChecker.toFileName(ft.replace("-", "_").replace(".", "_")) + ".mp4";
            try {
                // getExternalFilesDir(null) returns null when shared storage is unavailable. The
                // path then begins with the text null, and delete simply fails.
                new File(context.getExternalFilesDir(null) + "/video/WVGA/" + videoName).delete();
            } catch (Exception e) {
            }
            try {
                new File(context.getExternalFilesDir(null) + "/video/HD/" + videoName).delete();
            } catch (Exception e) {
            }


            // start and end images (*.jpg)
            String imgTPrefix = DefaultLicenceChecker.toFileName(ft.replace("-", "_").replace(".", "_")) + "_anfang.jpg";
            String imgFPrefix = DefaultLicenceChecker.toFileName(ft.replace("-", "_").replace(".", "_")) + "_ende.jpg";
            try {
                new File(context.getExternalFilesDir(null) + "/gfx/large/" + imgTPrefix).delete();
            } catch (Exception e) {
            }
            try {
                new File(context.getExternalFilesDir(null) + "/gfx/large/" + imgFPrefix).delete();
            } catch (Exception e) {
            }
            String audioTPrefix = DefaultLicenceChecker.toFileName(ft.replace("-", "_").replace(".", "_")) + "_anfang.jpg";
            String audioFPrefix = DefaultLicenceChecker.toFileName(ft.replace("-", "_").replace(".", "_")) + "_ende.jpg";
            try {
                new File(context.getExternalFilesDir(null) + "/gfx/large/" + audioTPrefix).delete();
            } catch (Exception e) {
            }
            try {
                new File(context.getExternalFilesDir(null) + "/gfx/large/" + audioFPrefix).delete();
            } catch (Exception e) {
            }

            // Clears the flag once this question's media have been deleted.
            db.execSQL("UPDATE ZQUESTION SET ZUPDATED = 0 WHERE ZID = " + nextCatalog.getInt(0));
            nextCatalog.moveToNext();
        }
        nextCatalog.close();
    }

    /**
     * Reads every ZTHEORIE row in table order. The loop runs getCount times instead of testing
     * isAfterLast, and columns are read by position in the SELECT's order.
     */
    public ArrayList<ContentItem> getTheories() {
        SQLiteDatabase db = getReadableDatabase();
        ArrayList<ContentItem> theories = new ArrayList<>();

        String query = "SELECT ZID, ZFORALL, ZTITLE, ZCONTENT, ZTHEMA, ZKLASS FROM ZTHEORIE ";

        Cursor cursor = db.rawQuery(query, new String[0]);

        cursor.moveToFirst();

        int count = cursor.getCount();

        for(int i=0 ;i<count; i++) {

            theories.add(new ContentItem(
                    cursor.getInt(0),
                    cursor.getInt(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getInt(4),
                    cursor.getString(5)));

            cursor.moveToNext();

        }
        cursor.close();
        return theories;
    }

    /**
     * Returns null unless exactly one row has this id.
     */
    public ContentItem getTheory(int id) {
        SQLiteDatabase db = getReadableDatabase();

        String query = "SELECT ZID, ZFORALL, ZTITLE, ZCONTENT, ZTHEMA, ZKLASS FROM ZTHEORIE "
                + " WHERE ZID = " + id + " ";

        Cursor cursor = db.rawQuery(query, new String[0]);

        ContentItem ci;
        if(cursor.getCount() == 1) {
            cursor.moveToFirst();
            ci = new ContentItem(
                    cursor.getInt(0),
                    cursor.getInt(1),
                    cursor.getString(2),
                    cursor.getString(3),
                    cursor.getInt(4),
                    cursor.getString(5));

            cursor.close();
        } else {
            cursor.close();
            ci = null;
        }

        return ci;
    }

    /**
     * Expects the id to exist: with no row, getString on the empty cursor throws
     * CursorIndexOutOfBoundsException.
     */
    public String getTheoryContent(int id) {
        SQLiteDatabase db = getReadableDatabase();

        String query = "SELECT ZCONTENT FROM ZTHEORIE WHERE ZID = " + id;

        Cursor cursor = db.rawQuery(query, null);

        cursor.moveToFirst();

        String content = cursor.getString(0);

        cursor.close();

        return content;
    }

}
