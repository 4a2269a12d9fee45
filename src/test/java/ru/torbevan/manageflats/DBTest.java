/*
 * Writes a version-1 FLATS table by hand, without NumTelSrv, and then opens the database through
 * DB so its upgrade runs. The new row with NumTelSrv saves, and the count of 2 shows the old row
 * was kept.
 */
package ru.torbevan.manageflats;

import static org.junit.Assert.assertEquals;

import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

public class DBTest extends AppCase {
	@Test
	public void versionOneDatabaseGainsNumTelSrv() {
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("manageflats.db"), null);
		old.execSQL("CREATE TABLE FLATS (ID INTEGER PRIMARY KEY AUTOINCREMENT, IMEI VARCHAR(15), Adress VARCHAR(150), IDClient INT, Del INT(1), TimO INT(2), NumTel VARCHAR(10), GetLog INT(1), NumKeyb INT(1), Upd INT(1), StartUpd INT(8), TimUpd INT(8));");
		old.execSQL("INSERT INTO FLATS (IMEI) VALUES ('861')");
		old.setVersion(1);
		old.close();
		insert("FLATS", "IMEI", "862", "NumTelSrv", 1);
		assertEquals("1", get("SELECT NumTelSrv FROM FLATS WHERE IMEI='862'"));
		assertEquals("2", get("SELECT COUNT(*) FROM FLATS"));
	}
}
