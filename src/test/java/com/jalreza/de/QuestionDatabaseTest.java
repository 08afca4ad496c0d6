/*
 * Tests TestDatabaseHelper's question database: the first copy from the assets, swapping test
 * sets, drawing exam sheets, and replacing questions when the stored version is higher. Before
 * each test the database is prepared fresh, and the tests then check it with raw SQL through
 * value(). Across swaps and upgrades the ZQUESTION rows change while ZQUESTIONSTATS must keep its
 * counts.
 */
package com.jalreza.de;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalreza.de.units.DemoLicense;
import com.jalreza.de.units.TestDatabaseHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J3: the question database copied from the assets, upgraded and switched between test sets. */
@RunWith(RobolectricTestRunner.class)
public class QuestionDatabaseTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private TestDatabaseHelper database;

	@Before
	public void firstStart() throws Exception {
		// Runs before every test, so each one starts from a database freshly set up by AppHost.
		new AppHost().withDatabase();
		database = TestDatabaseHelper.getInstance(context);
	}

	private String value(String sql) {
		try (Cursor cursor = database.getReadableDatabase().rawQuery(sql, null)) {
			// Only the first column of the first row is read; a query with no rows gives null.
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}

	@Test
	public void firstStartCopiesTheQuestionsOfTestSet15() {
		assertEquals(15, new DemoLicense(context).getTestSetNo());
		assertEquals("T15", value("SELECT ZSETNAME FROM ZQUESTION LIMIT 1"));
		// count(*) is read through getString, so the count comes back as the text "25".
		assertEquals("25", value("SELECT count(*) FROM ZQUESTION"));
		assertEquals("1.1.02-001", database.getQuestion(1).getCatalog());
	}

	@Test
	public void testSetChangeSwapsTheQuestionsAndKeepsTheStats() throws Exception {
		database.addRightAnswer(1);
		database.changeTestSet(14);
		// Waits for the database work set off by the swap before checking it.
		AppHost.awaitDatabase();

		assertEquals(14, new DemoLicense(context).getTestSetNo());
		assertEquals("T14", value("SELECT ZSETNAME FROM ZQUESTION LIMIT 1"));
		// Question 9 is in set 15 but must be missing after the change to set 14.
		assertEquals(null, value("SELECT ZID FROM ZQUESTION WHERE ZID = 9"));
		assertEquals("1", value("SELECT ZRIGHTCOUNT FROM ZQUESTIONSTATS WHERE ZQUESTION = 1"));
	}

	@Test
	public void testSetChangeReturnsOnceTheQuestionsAreSwapped() throws Exception {
		database.changeTestSet(14);
		// No wait here: the new set must already be in place when changeTestSet returns.
		assertEquals("T14", value("SELECT ZSETNAME FROM ZQUESTION LIMIT 1"));
	}

	@Test(timeout = 60000)
	public void testSetWithoutItsAssetFailsAndChangesNothing() throws Exception {
		try {
			// Asking for set 16 must throw IOException. Afterwards the stored set number, the
			// DBINITIALIZED flag and the set-15 questions must all be as before.
			database.changeTestSet(16);
			fail("no FS16.mp3 asset");
		} catch (IOException expected) {
		}
		assertEquals(15, new DemoLicense(context).getTestSetNo());
		assertTrue(context.getSharedPreferences("userDetails", Context.MODE_PRIVATE).getBoolean("DBINITIALIZED", false));
		assertEquals("T15", value("SELECT ZSETNAME FROM ZQUESTION LIMIT 1"));
	}

	@Test
	public void examWithoutRandomOrderDrawsEveryTestSheet() {
		ArrayList<String> b = new ArrayList<>(Arrays.asList("B"));
		Set<String> sheets = new HashSet<>();
		for (int seed = 0; seed < 8; seed++) {
			// For each seed 0 to 7 the first question's test number is recorded. Across these
			// eight seeds both sheets 21 and 22 must turn up.
			sheets.add(database.getQuestions(b, 1, "T15", false, seed, "").get(0).getTestNumber());
		}
		assertEquals(new HashSet<>(Arrays.asList("21", "22")), sheets);
		// With sheet 22 deleted, seed 3 must fall back to sheet 21.
		database.getWritableDatabase().execSQL("DELETE FROM ZTEST WHERE ZID = 22");
		assertEquals("21", database.getQuestions(b, 1, "T15", false, 3, "").get(0).getTestNumber());
	}

	@Test
	public void newerDatabaseVersionReplacesTheQuestionsAndKeepsTheStats() throws Exception {
		database.addWrongAnswer(2);
		SQLiteDatabase db = database.getWritableDatabase();
		db.execSQL("UPDATE ZQUESTION SET ZQUESTION = 'alt' WHERE ZID = 1");
		// Question 1's text is altered and the stored user_version is raised to 5000 before the
		// database is closed. Reopening must then bring the question text back from the assets and
		// keep question 2's wrong count.
		db.execSQL("PRAGMA user_version = 5000");
		database.close();

		new AppHost().withDatabase();
		database = TestDatabaseHelper.getInstance(context);

		assertTrue(!"alt".equals(value("SELECT ZQUESTION FROM ZQUESTION WHERE ZID = 1")));
		assertEquals("1", value("SELECT ZWRONGCOUNT FROM ZQUESTIONSTATS WHERE ZQUESTION = 2"));
	}
}
