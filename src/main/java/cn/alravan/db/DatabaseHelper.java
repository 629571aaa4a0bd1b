/*
 * Creates the SQLite schema from a list of ITable definitions, running each table's create
 * statement when the database is first made. On any version change, it drops every listed table
 * and creates it again, so stored rows are lost on upgrade.
 */
package cn.alravan.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {

	/**
	 * 表集合
	 */
	private ArrayList<ITable> mTables;

	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version,ArrayList<ITable> tables) {
		super(context, name, factory, version);
		this.mTables = tables;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		System.out.println("onCreate--------");
		// A null table list leaves the database without tables.
		if (mTables != null) {
			for (ITable table : mTables) {
				String sql = table.getCreateTableSql();
				System.out.println("sql=" + sql);
				db.execSQL(sql);
			}

		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		System.out.println("onUpgrade------------");
		if (mTables != null) {
			// 首先删除
			for (ITable table : mTables) {
				String sql = table.getDeleteTableSql();
				db.execSQL(sql);
			}
			onCreate(db);
		}
	}

}
