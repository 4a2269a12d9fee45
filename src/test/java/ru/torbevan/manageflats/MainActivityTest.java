package ru.torbevan.manageflats;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Tests the flat screen: saving edits, settling a client, calling, the log list, and the send,
 * open and polling paths against the HTTP server from AppCase. drain lets the chained AsyncTasks
 * and their broadcasts finish before any files or rows are checked.
 */
public class MainActivityTest extends AppCase {
	/**
	 * A value of 0 means no flat has been inserted yet. Tests that insert their own flat first
	 * make open() use that one.
	 */
	long flat;

	ActivityController<MainActivity> open() {
		if (flat == 0) flat = insert("FLATS", "IMEI", "861", "TimO", 5, "Upd", 0);
		// IDFLAT is cast to int because MainActivity reads it as an int.
		return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("IDFLAT", (int) flat)).setup();
	}

	String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void editIsSavedOnCloseAndShownInRun() {
		// Run is opened first so that its FLATS receiver is registered when the flat screen saves.
		Run run = Robolectric.setupActivity(Run.class);
		ActivityController<MainActivity> c = open();
		((EditText) c.get().findViewById(R.id.etAdress)).setText("Мира 7");
		c.get().findViewById(R.id.cbLog).performClick();
		// Closing the screen saves the edits. The idle step lets the broadcast reach Run before
		// the list is checked.
		c.pause().stop().destroy();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("Мира 7", get("SELECT Adress FROM FLATS"));
		assertEquals("1", get("SELECT GetLog FROM FLATS"));
		assertEquals("Мира 7", text(row(run, R.id.lvFlats, 0), R.id.tvFlats));
	}

	@Test
	public void settleAndEvictAClient() {
		insert("CLIENTS", "NClient", "Петров");
		MainActivity m = open().get();
		assertEquals("<<НЕ ЗАСЕЛЁН>>", text(m, R.id.tvClient));
		// Clicking llClient starts Clients for a result. A tap on a name sets that result, and
		// receiveResult hands it back to the flat screen.
		m.findViewById(R.id.llClient).performClick();
		Intent pick = shadowOf(m).getNextStartedActivity();
		Clients cl = Robolectric.buildActivity(Clients.class, pick).setup().get();
		row(cl, R.id.lvClients, 0).findViewById(R.id.tvClients).performClick();
		shadowOf(m).receiveResult(pick, shadowOf(cl).getResultCode(), shadowOf(cl).getResultIntent());
		assertEquals("Петров", text(m, R.id.tvClient));
		assertEquals(m.getResources().getColor(R.color.c_green), ((TextView) m.findViewById(R.id.tvClient)).getCurrentTextColor());
		m.findViewById(R.id.ivDelClient).performClick();
		assertEquals("<<НЕ ЗАСЕЛЁН>>", text(m, R.id.tvClient));
		assertEquals(m.getResources().getColor(R.color.c_red), ((TextView) m.findViewById(R.id.tvClient)).getCurrentTextColor());
	}

	@Test
	public void callDialsOnlyATenDigitBlock() {
		MainActivity m = open().get();
		// The expected number is +7 plus the ten digits that are typed. Registering a dialer lets
		// the dial intent resolve in the test.
		Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+79123456789"));
		ResolveInfo dialer = new ResolveInfo();
		dialer.activityInfo = new android.content.pm.ActivityInfo();
		dialer.activityInfo.packageName = "dialer";
		dialer.activityInfo.name = "Dialer";
		shadowOf(m.getPackageManager()).addResolveInfoForIntent(dial, dialer);
		((EditText) m.findViewById(R.id.etNumTel)).setText("9123456789");
		m.findViewById(R.id.ibCall).performClick();
		assertEquals(dial.getData(), shadowOf(m).getNextStartedActivity().getData());
		((EditText) m.findViewById(R.id.etNumTel)).setText("912345");
		// Six digits are refused with a toast, and no activity is started.
		m.findViewById(R.id.ibCall).performClick();
		assertEquals("Неверный номер блока!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(m).getNextStartedActivity());
	}

	@Test
	public void logListsNewestFirstWithClientOrNumber() {
		MainActivity m = open().get();
		// 9000000001 belongs to a client and is shown as name(+7number). 9000000002 has no client
		// and is shown as +7number. The row for flat+1 is left out, so the count is 2, and the
		// newer DataT 2000 row comes first.
		long client = insert("CLIENTS", "NClient", "Сидоров");
		insert("PHONE", "IDClient", client, "Phone", "9000000001");
		insert("LOGS", "IDFlat", flat, "DataT", 1000, "Phone", "9000000001", "Good", 1);
		insert("LOGS", "IDFlat", flat, "DataT", 2000, "Phone", "9000000002", "Good", 0);
		insert("LOGS", "IDFlat", flat + 1, "DataT", 3000, "Phone", "9000000003", "Good", 1);
		m.findViewById(R.id.btMainLog).performClick();
		LogsActivity l = Robolectric.buildActivity(LogsActivity.class, shadowOf(m).getNextStartedActivity()).setup().get();
		// The header shows the IMEI because the flat has no address.
		assertEquals("861", text(l, R.id.tvLogFlats));
		assertEquals(2, count(l, R.id.lvLogs));
		assertEquals("+79000000002", text(row(l, R.id.lvLogs, 0), R.id.tvLogPhone));
		assertEquals("Сидоров(+79000000001)", text(row(l, R.id.lvLogs, 1), R.id.tvLogPhone));
	}

	@Test
	public void sendUploadsTheFilesAndMarksTheUpdate() throws Exception {
		startService("u", "p");
		long client = insert("CLIENTS", "NClient", "Петров");
		// Two client phones and two system phones go into the uploaded phone files.
		insert("PHONE", "IDClient", client, "Phone", "9123456789");
		insert("PHONE", "IDClient", client, "Phone", "9160000007");
		insert("SPHONE", "Phone", "9000012345");
		insert("SPHONE", "Phone", "9000000012");
		flat = insert("FLATS", "IMEI", "861", "IDClient", client, "Upd", 0);
		MainActivity m = open().get();
		m.findViewById(R.id.btSend).performClick();
		drain();
		// The files named after IMEI 861 are checked exactly as the server received them.
		assertTrue(new String(Files.readAllBytes(new File(dir, "861.tsk").toPath())).contains("PIN"));
		assertEquals(13, new File(dir, "861.phn").length());
		assertArrayEquals(new byte[] {'#', 0, (byte) 0xdd, (byte) 0xd5, 0, 0, 7, 0, 0x30, 0x39, 0, 0, 12},
				Files.readAllBytes(new File(dir, "861.phk").toPath()));
		// The success toast appears only after the last of the three uploads.
		assertEquals("Данные успешно переданы!!!", ShadowToast.getTextOfLatestToast());
		// After the uploads, the upd command reaches the server and the flat is marked Upd=1 with
		// a StartUpd time.
		assertEquals("upd\n", Files.readString(new File(dir, "861.cmd").toPath()));
		assertEquals("1", get("SELECT Upd FROM FLATS"));
		assertTrue(Long.parseLong(get("SELECT StartUpd FROM FLATS")) > 0);
	}

	@Test
	public void systemPhonesOffLeavesThemOutForAClientWithPhones() throws Exception {
		// The preference is set before the service starts, so the service reads it when it starts.
		// The phone file then comes out smaller than when system phones are included.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("spSPhonessOFF", true).commit();
		startService("u", "p");
		long client = insert("CLIENTS", "NClient", "Петров");
		insert("PHONE", "IDClient", client, "Phone", "9123456789");
		insert("SPHONE", "Phone", "9000012345");
		flat = insert("FLATS", "IMEI", "861", "IDClient", client);
		open().get().findViewById(R.id.btSend).performClick();
		drain();
		assertEquals(4, new File(dir, "861.phn").length());
	}

	@Test
	public void sendWithAWrongPasswordFails() throws Exception {
		// A wrong password makes the server refuse the first upload, so no file is stored and Upd
		// stays 0.
		startService("u", "wrong");
		MainActivity m = open().get();
		m.findViewById(R.id.btSend).performClick();
		drain();
		assertEquals("Что-то пошло не так!!!", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(dir, "861.tsk").exists());
		assertEquals("0", get("SELECT Upd FROM FLATS"));
	}

	@Test
	public void openReachesTheServer() throws Exception {
		startService("u", "p");
		// The server writes the command name into 861.cmd.
		open().get().findViewById(R.id.bOpen).performClick();
		drain();
		assertEquals("open\n", Files.readString(new File(dir, "861.cmd").toPath()));
		assertEquals("Команда открытия отправлена!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pollingStoresLogsAndNoticesTheUpdate() throws Exception {
		startService("u", "p");
		// Update started a minute ago. The error file's change time below falls 30 s after that
		// start.
		long start = System.currentTimeMillis() - 60000;
		flat = insert("FLATS", "IMEI", "861", "Adress", "Мира 7", "Upd", 1, "StartUpd", start);
		long other = insert("FLATS", "IMEI", "862");
		insert("LOGS", "IDFlat", other, "DataT", 100, "Phone", "9000000000", "Good", 1);
		// The first line repeats the stored row, the second is new, and the third has an unknown
		// IMEI and is skipped, so LOGS ends with two rows.
		Files.writeString(new File(dir, "log.txt").toPath(), "862;100;9000000000;1\n862;200;9123456789;0\n999;300;9123456789;1\n");
		File err = new File(dir, "861.err");
		err.createNewFile();
		err.setLastModified(start + 30000);
		// Calls the poll receiver directly, as its alarm would.
		new GetUpdateServer().onReceive(app(), new Intent());
		drain();
		assertEquals("9123456789", get("SELECT Phone FROM LOGS WHERE DataT=200 AND IDFlat=" + other));
		assertEquals("2", get("SELECT COUNT(*) FROM LOGS"));
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// Each notification id is the flat's ID plus 1.
		Notification log = shadowOf(nm).getNotification((int) other + 1);
		assertEquals("862", shadowOf(log).getContentTitle());
		assertTrue(shadowOf(log).getContentText().toString().startsWith("+79123456789 - "));
		assertEquals(R.drawable.lock, log.getSmallIcon().getResId());

		assertEquals("0", get("SELECT Upd FROM FLATS WHERE ID=" + flat));
		// An error file changed after StartUpd ends the update. TimUpd takes the file's change
		// time, checked to within 1000 ms.
		assertEquals(start + 30000, Long.parseLong(get("SELECT TimUpd FROM FLATS WHERE ID=" + flat)), 1000);
		Notification upd = shadowOf(nm).getNotification((int) flat + 1);
		// The update notification's title is the flat's address.
		assertEquals("Мира 7", shadowOf(upd).getContentTitle());
		assertTrue(shadowOf(upd).getContentText().toString().startsWith("Обновлено: "));
	}
}
