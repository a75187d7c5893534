/*
 * Stores schools in one SQLite table: rows are added one by one, read back sorted by full name, or
 * all deleted. Any version change, up or down, drops the table and recreates it empty.
 */
package com.mc.online.sg.model.school;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class SchoolDatabase extends SQLiteOpenHelper {

	// If you change the database schema, you must increment the database version
	private static final int DATABASE_VERSION = 1;
	private static final String DATABASE_NAME = "schools.db";

	public SchoolDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	public List<School> getSchools() {
		String selection = null;
		String[] selectionArgs = null;
		// Column order must match the School constructor arguments, since rows are read by index 0
		// to 3.
		String[] projection = { "uuid", "name", "fullname", "code" };
		Cursor c = null;
		List<School> schools = new ArrayList<School>();

		c = getReadableDatabase().query("schools", projection, selection, selectionArgs, null, null, "fullname ASC");

		while (c.moveToNext()) {
			schools.add(new School(c.getString(0), c.getString(1), c.getString(2), c.getString(3)));
		}
		c.close();
		return schools;
	}

	public void insertSchool(School school) {
		SQLiteDatabase db = getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put("uuid", school.getUuid());
		values.put("name", school.getName());
		values.put("fullname", school.getFullName());
		values.put("code", school.getCode());

		// _id is assigned by SQLite; nothing makes uuid unique, so inserting the same school twice
		// stores two rows.
		db.insert("schools", null, values);
	}
	
	public void clearSchools() {
		SQLiteDatabase db = getWritableDatabase();
		// Deletes every row but keeps the table.
		db.delete("schools", null, null);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		String sql = "CREATE TABLE schools (_id INTEGER PRIMARY KEY, uuid TEXT,name TEXT,fullname TEXT,code TEXT )";
		db.execSQL(sql);
	}

	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Treating a downgrade like an upgrade drops and rebuilds the table, losing stored
		// schools, instead of failing.
		onUpgrade(db, oldVersion, newVersion);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Upgrade is simple; we drop the database and recreate a new, blank
		// one.
		db.execSQL("DROP TABLE IF EXISTS schools");
		onCreate(db);
	}
}
