package ru.torbevan.manageflats;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stubs.UploadServer;

/** What the tests share: the database, the service as Run starts it, the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	File dir;
	HttpServer server;

	Application app() {
		return RuntimeEnvironment.getApplication();
	}

	SQLiteDatabase db() {
		return new DB(app()).getWritableDatabase();
	}

	long insert(String table, Object... kv) {
		ContentValues row = new ContentValues();
		for (int i = 0; i < kv.length; i += 2) row.put((String) kv[i], String.valueOf(kv[i + 1]));
		return db().insert(table, null, row);
	}

	String get(String sql) {
		android.database.Cursor c = db().rawQuery(sql, null);
		return c.moveToFirst() ? c.getString(0) : null;
	}

	/** Row pos of a list screen's ListView, as its adapter draws it. */
	View row(Activity a, int list, int pos) {
		ListView lv = (ListView) a.findViewById(list);
		return lv.getAdapter().getView(pos, null, lv);
	}

	int count(Activity a, int list) {
		return ((ListView) a.findViewById(list)).getAdapter().getCount();
	}

	String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The stand-in knows user "u" with password "p"; the app logs in as user/pass. */
	ServiceController<manageflats> startService(String user, String pass) throws Exception {
		dir = tmp.newFolder("srv");
		server = UploadServer.start(dir, 0, "u", "p");
		manageflats.srv = "http://127.0.0.1:" + server.getAddress().getPort() + UploadServer.PATH;
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("spName", user).putString("spPass", pass).commit();
		return Robolectric.buildService(manageflats.class).create().startCommand(0, 1);
	}

	/** Lets queued server calls finish and their results, broadcasts and follow-up calls run. */
	static void drain() throws Exception {
		for (int i = 0; i < 8; i++) {
			FutureTask<Object> t = new FutureTask<Object>(() -> null);
			AsyncTask.SERIAL_EXECUTOR.execute(t);
			t.get(10, TimeUnit.SECONDS);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The service's settings are static and outlive a test: they go back to their defaults. */
	@After
	public void reset() {
		if (server != null) server.stop(0);
		manageflats.SPhoneOFF = false;
		manageflats.SPH = "";
	}
}
