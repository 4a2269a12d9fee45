package ru.torbevan.manageflats;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.preference.EditTextPreference;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;

/**
 * Tests Run's list and item clicks, the service Run starts, a refresh through the server, settings
 * reaching the service, and exit.
 */
public class RunTest extends AppCase {
	@Test
	public void startsListsFlatsAndTheService() {
		long client = insert("CLIENTS", "NClient", "Иванов");
		// One flat has an address and a client, the other has neither. Ordering by ID puts them in
		// rows 0 and 1.
		long flat = insert("FLATS", "IMEI", "111", "Adress", "Ленина 1", "IDClient", client);
		insert("FLATS", "IMEI", "222");
		Run run = Robolectric.setupActivity(Run.class);
		assertEquals("Ленина 1", text(row(run, R.id.lvFlats, 0), R.id.tvFlats));
		assertEquals("Иванов", text(row(run, R.id.lvFlats, 0), R.id.tvClientFlas));
		// With no address, the row shows the IMEI.
		assertEquals("222", text(row(run, R.id.lvFlats, 1), R.id.tvFlats));
		row(run, R.id.lvFlats, 0).findViewById(R.id.llItemFlats).performClick();
		// The flat screen gets the ID as an int, and the log screen gets it as a String.
		assertEquals(flat, shadowOf(run).getNextStartedActivity().getIntExtra("IDFLAT", 0));
		row(run, R.id.lvFlats, 0).findViewById(R.id.ivLogs).performClick();
		assertEquals(String.valueOf(flat), shadowOf(run).getNextStartedActivity().getStringExtra("IDFLAT"));

		Intent started = shadowOf(app()).getNextStartedService();
		assertEquals(manageflats.class.getName(), started.getComponent().getClassName());
		// Builds the service from the intent Run started, so the test checks what Run actually
		// sent.
		manageflats s = Robolectric.buildService(manageflats.class, started).create().startCommand(0, 1).get();
		// The foreground notification's tap target is Run.
		assertEquals(Run.class.getName(), shadowOf(shadowOf(s).getLastForegroundNotification().contentIntent).getSavedIntent().getComponent().getClassName());
		AlarmManager am = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
		// The service schedules its polling alarm to repeat every 60000 ms.
		assertEquals(60000, shadowOf(am).getNextScheduledAlarm().interval);
	}

	@Test
	public void refreshAddsTheServersFlats() throws Exception {
		startService("u", "p");
		// Flat 333 comes with a phone number, and flat 444 has an empty number field.
		Files.writeString(new File(dir, "flats.txt").toPath(), "333;9123456789\n444;\n");
		Run run = Robolectric.setupActivity(Run.class);
		run.findViewById(R.id.ivRefreshFlats).performClick();
		drain();
		// Both flats are added, and by ID order 444 is row 1, shown by its IMEI.
		assertEquals(2, count(run, R.id.lvFlats));
		assertEquals("444", text(row(run, R.id.lvFlats, 1), R.id.tvFlats));
		assertEquals("1", get("SELECT NumTelSrv FROM FLATS WHERE IMEI='333'"));
		// An empty number leaves NumTelSrv unset.
		assertNull(get("SELECT NumTelSrv FROM FLATS WHERE IMEI='444'"));
	}

	@Test
	public void settingsReachTheService() throws Exception {
		// Starts with empty credentials, so the login name in GetStringAuth can only come from the
		// preference set below.
		startService("", "");
		Run run = Robolectric.setupActivity(Run.class);
		run.onCreateOptionsMenu(new RoboMenu(run));
		run.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
		SettingsActivity set = Robolectric.buildActivity(SettingsActivity.class, shadowOf(run).getNextStartedActivity()).setup().get();
		((EditTextPreference) set.findPreference("spName")).setText("ivan");
		assertEquals("?uname=ivan&upass=!", manageflats.GetStringAuth());
	}

	@Test
	public void exitStopsTheService() throws Exception {
		ServiceController<manageflats> s = startService("u", "p");
		// A second start command makes sure exit stops a service that has been started more than
		// once.
		s.startCommand(0, 2);
		Run run = Robolectric.setupActivity(Run.class);
		run.onOptionsItemSelected(new RoboMenuItem(R.id.action_exit));
		assertTrue(run.isFinishing());
		assertEquals(manageflats.class.getName(), shadowOf(app()).getNextStoppedService().getComponent().getClassName());
		// Destroying the service cancels its alarm and unregisters its TIMUPD receiver.
		s.destroy();
		assertNull(shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
		assertTrue(shadowOf(app()).getReceiversForIntent(new Intent(manageflats.TIMUPD)).isEmpty());
	}
}
