/*
 * Checks DatabaseHelper and DbUtil against a real database under Robolectric: two tables built
 * from one entity class are created, an entity of five field types is written and read back
 * unchanged, a class whose field has no column reads as null, and opening the same file at a
 * higher version leaves both tables empty.
 */
package cn.alravan.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

	/**
	 * The fields cover String, int, long, float and boolean, the types this round trip checks.
	 */
	public static class Note {
		String title;
		int count;
		long stamp;
		float ratio;
		boolean done;
	}

	/** A class with a field that the note table has no column for. */
	public static class Other {
		String missing;
	}

	/**
	 * Both tables take their columns from Note's fields, so they differ only by name.
	 */
	static class NoteTable implements ITable {
		String name;

		NoteTable(String name) {
			this.name = name;
		}

		public String getCreateTableSql() {
			// getFieldForEntiry is used as DbUtil names it.
			return DbUtil.getCreateTableSql(name, DbUtil.getFieldForEntiry(Note.class));
		}

		public String getDeleteTableSql() {
			return DbUtil.getDeleteTableSql(name);
		}
	}

	/**
	 * Returns the row count of table from a single count query.
	 */
	private static long count(SQLiteDatabase db, String table) {
		Cursor c = db.rawQuery("select count(*) from " + table, null);
		c.moveToFirst();
		long n = c.getLong(0);
		c.close();
		return n;
	}

	@Test
	public void createsTheTablesRoundTripsAnEntityAndRecreatesOnUpgrade() {
		Context ctx = RuntimeEnvironment.getApplication();
		ArrayList<ITable> tables = new ArrayList<ITable>();
		tables.add(new NoteTable("note"));
		tables.add(new NoteTable("draft"));
		// Version 1 on a new file creates both listed tables.
		SQLiteDatabase db = new DatabaseHelper(ctx, "test.db", null, 1, tables).getWritableDatabase();

		Note note = new Note();
		note.title = "hello";
		note.count = 3;
		// 1L << 40 is beyond int range, so it shows that the long is not cut to 32 bits.
		note.stamp = 1L << 40;
		note.ratio = 0.5f;
		note.done = true;
		db.insert("note", null, DbUtil.deconstructFromEntity(note));
		// The draft insert gives the upgrade check a second table that holds a row.
		db.insert("draft", null, DbUtil.deconstructFromEntity(note));
		Cursor c = db.query("note", null, null, null, null, null, null);
		c.moveToFirst();
		Note back = DbUtil.buildEntityFromCursor(c, Note.class);
		assertEquals("hello", back.title);
		assertEquals(3, back.count);
		assertEquals(1L << 40, back.stamp);
		assertEquals(0.5f, back.ratio, 0f);
		assertTrue(back.done);
		// Other's only field has no matching column, so no entity is built and the result is null.
		assertNull(DbUtil.buildEntityFromCursor(c, Other.class));
		c.close();
		db.close();

		// Reopening the same file at version 2 triggers the upgrade, and both counts of zero show
		// that the old rows are gone from every table.
		db = new DatabaseHelper(ctx, "test.db", null, 2, tables).getWritableDatabase();
		assertEquals(0, count(db, "note"));
		assertEquals(0, count(db, "draft"));
		db.close();
	}
}
