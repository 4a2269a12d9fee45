/*
 * Opens the app's SQLite file "manageflats.db" at schema version 2. On a new install onCreate
 * builds the FLATS, SPHONE, CLIENTS, PHONE and LOGS tables, and onUpgrade brings a version-1 file
 * up to the same FLATS layout.
 */
package ru.torbevan.manageflats;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

public class DB extends SQLiteOpenHelper implements BaseColumns {
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing files, so each new step needs
	 * its own OldVersion check there.
	 */
	private static final int DATABASE_VERSION = 2;
	private static final String DATABASE_NAME = "manageflats.db";

	public DB(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE FLATS (ID INTEGER PRIMARY KEY AUTOINCREMENT, IMEI VARCHAR(15), Adress VARCHAR(150), IDClient INT, Del INT(1), TimO INT(2), NumTel VARCHAR(10), NumTelSrv INTEGER(1), GetLog INT(1), NumKeyb INT(1), Upd INT(1), StartUpd INT(8), TimUpd INT(8));");
		db.execSQL("CREATE TABLE SPHONE (Phone VARCHAR(10));");
		db.execSQL("CREATE TABLE CLIENTS (ID INTEGER PRIMARY KEY AUTOINCREMENT, NClient VARCHAR(100));");
		db.execSQL("CREATE TABLE PHONE (IDClient INT, Phone VARCHAR(10));");
		db.execSQL("CREATE TABLE LOGS (IDFlat INT, DataT INT(8), Phone VARCHAR(10), Good INT);");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int OldVersion, int NewVersion) {
		// A fresh install already gets NumTelSrv from onCreate, so only files created at version 1
		// lack it and need the ALTER.
		if(OldVersion < 2) {
			db.execSQL("ALTER TABLE FLATS ADD NumTelSrv INTEGER(1);");
		}
	}
}
