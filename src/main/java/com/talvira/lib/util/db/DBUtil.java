/*
 * Both tables are created together on first open at schema version 1, and onUpgrade does nothing,
 * so raising the version alters no table. query reads every column as text and execute takes no
 * bind arguments.
 */
package com.talvira.lib.util.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's SQLite database: the bound devices and the air readings that DBTool reads and writes.
 */
public class DBUtil extends SQLiteOpenHelper {
	private static final String NAME = "vehiclepurifier.db";

	public DBUtil(Context context) {
		super(context, NAME, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Every column has a default, so an insert that names only some columns still yields a
		// full row.
		db.execSQL("create table devices (userId integer default 0,"
				+ " deviceId integer default 0, deviceMac text default '',"
				+ " deviceAlias text default '', custOverDate integer default 0,"
				+ " versionCode text default '', filtm integer default 0,"
				+ " sQuality integer default 0, devicePower integer default 0,"
				+ " synchroDate integer default 0, flag integer default 0)");
		db.execSQL("create table airdata (deviceId integer default 0,"
				+ " dateTime integer default 0, PM25in integer default 0,"
				+ " PM25out integer default 0, pressure integer default 0,"
				+ " winSpeed integer default 0, flag integer default 0)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public SQLiteDatabase getwDatabase() {
		return getWritableDatabase();
	}

	/** One map per row, keyed by column name; SQL NULL comes back as "". args fill the ?s in order. */
	public List<Map<String, Object>> query(String sql, String... args) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		// The cursor is closed in finally even when reading a row throws, and a query with no
		// matches returns an empty list, never null.
		Cursor cursor = getReadableDatabase().rawQuery(sql, args);
		try {
			while (cursor.moveToNext()) {
				Map<String, Object> row = new HashMap<String, Object>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					// getString turns numbers into text, so a stored 3 comes back as "3" and
					// callers must parse it themselves.
					String value = cursor.getString(i);
					row.put(cursor.getColumnName(i), value == null ? "" : value);
				}
				rows.add(row);
			}
		} finally {
			cursor.close();
		}
		return rows;
	}

	public void execute(String sql) {
		getWritableDatabase().execSQL(sql);
	}
}
