/*
 * Drives the client, client-phone, own-phone and phone-book screens under Robolectric. Each test
 * types into fields, clicks views and presses dialog buttons, then checks list counts, toasts and
 * table rows through the AppCase helpers. Dialog actions and long presses happen through the main
 * looper, so the helpers idle it before anything is checked.
 */
package ru.torbevan.manageflats;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ContactsProvider;

public class ClientsTest extends AppCase {
	/**
	 * Sets the text directly, so any text-change listener on the field fires at once. The search
	 * checks below depend on this.
	 */
	void type(Activity a, int id, String s) {
		((EditText) a.findViewById(id)).setText(s);
	}

	/**
	 * Presses OK on the latest dialog, then lets the main looper run whatever the click posted,
	 * such as the delete and the list reload.
	 */
	void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Without this idle step, the count and table checks that follow would run before the
		// delete had finished.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Holds a finger on v past the long-press timeout, then lifts it, as a user does. */
	void hold(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		// Waiting 100 ms longer than the long-press timeout makes sure the long-press callback
		// fires before the finger is lifted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void clientsAddSearchRefuseDuplicateAndDelete() {
		// Anna gets a phone so the delete can also be shown to clear her PHONE rows.
		long anna = insert("CLIENTS", "NClient", "Анна");
		insert("PHONE", "IDClient", anna, "Phone", "9000000001");
		Clients c = Robolectric.setupActivity(Clients.class);
		c.findViewById(R.id.ivAddClients).performClick();
		// The name is typed with spaces around it. The later duplicate refusal and the stored name
		// "Борис" show that saving trims it.
		type(c, R.id.etClient, " Борис ");
		c.findViewById(R.id.ivSaveClient).performClick();
		assertEquals(2, count(c, R.id.lvClients));
		// A successful save hides the add form again.
		assertEquals(View.GONE, c.findViewById(R.id.llAddClient).getVisibility());
		type(c, R.id.etClient, "Борис");
		c.findViewById(R.id.ivSaveClient).performClick();
		assertEquals("Клиент с таким именем уже существует!", ShadowToast.getTextOfLatestToast());
		assertEquals("2", get("SELECT COUNT(*) FROM CLIENTS"));
		// The lower-case "бор" still finds "Борис", so the search ignores case in Cyrillic.
		type(c, R.id.tvSearchClients, "бор");
		assertEquals(1, count(c, R.id.lvClients));
		// Clearing the search brings both rows back before the long press.
		type(c, R.id.tvSearchClients, "");
		hold(((ListView) c.findViewById(R.id.lvClients)).getChildAt(0).findViewById(R.id.tvClients));
		// The long press must not be taken as a pick, which would close the screen.
		assertFalse(c.isFinishing());
		confirm();
		assertEquals(1, count(c, R.id.lvClients));
		// Only "Борис" remains, which shows that row 0 was Anna.
		assertEquals("Борис", get("SELECT NClient FROM CLIENTS"));
		// Deleting a client also removes that client's phones.
		assertEquals("0", get("SELECT COUNT(*) FROM PHONE"));
	}

	@Test
	public void clientsTelRenamesAddsAndDeletes() {
		long anna = insert("CLIENTS", "NClient", "Анна");
		Clients c = Robolectric.setupActivity(Clients.class);
		row(c, R.id.lvClients, 0).findViewById(R.id.ivUserEdit).performClick();
		// Builds ClientsTel from the intent Clients started, so it gets the client's extras.
		ActivityController<ClientsTel> t = Robolectric.buildActivity(ClientsTel.class, shadowOf(c).getNextStartedActivity()).setup();
		ClientsTel ct = t.get();
		// The rename is only typed here. It reaches the table once the screen pauses.
		type(ct, R.id.etClientToTel, "Анна Б.");
		ct.findViewById(R.id.ivAddTel).performClick();
		type(ct, R.id.etAddTel, "9000000001");
		ct.findViewById(R.id.ivSaveTel).performClick();
		// The same number a second time is refused, and the list still holds one row.
		type(ct, R.id.etAddTel, "9000000001");
		ct.findViewById(R.id.ivSaveTel).performClick();
		assertEquals("Такой номер уже существует!", ShadowToast.getTextOfLatestToast());
		assertEquals(1, count(ct, R.id.lvTel));
		assertEquals("9000000001", get("SELECT Phone FROM PHONE WHERE IDClient=" + anna));
		t.pause();
		assertEquals("Анна Б.", get("SELECT NClient FROM CLIENTS"));
		row(ct, R.id.lvTel, 0).findViewById(R.id.ivDelTel).performClick();
		confirm();
		assertEquals(0, count(ct, R.id.lvTel));
		assertEquals("0", get("SELECT COUNT(*) FROM PHONE"));
	}

	@Test
	public void myTelAddsRefusesDuplicateMarksSystemPhoneAndDeletes() {
		// Makes the first number the system phone, which MyTel draws in red. AppCase resets it
		// after the test.
		manageflats.SPH = "9000000001";
		MyTel m = Robolectric.setupActivity(MyTel.class);
		// The third number repeats the second, so only two rows are saved.
		for (String p : new String[] {"9000000001", "9000000002", "9000000002"}) {
			m.findViewById(R.id.ivAddTel).performClick();
			type(m, R.id.etAddTel, p);
			m.findViewById(R.id.ivSaveTel).performClick();
		}
		assertEquals("Такой номер уже существует!", ShadowToast.getTextOfLatestToast());
		assertEquals(2, count(m, R.id.lvTel));
		TextView first = (TextView) row(m, R.id.lvTel, 0).findViewById(R.id.tvTel);
		assertEquals(m.getResources().getColor(R.color.c_red), first.getCurrentTextColor());
		row(m, R.id.lvTel, 0).findViewById(R.id.ivDelTel).performClick();
		confirm();
		assertEquals(1, count(m, R.id.lvTel));
		// Deleting row 0 removes 9000000001 and keeps the other number.
		assertEquals("9000000002", get("SELECT Phone FROM SPHONE"));
	}

	@Test
	public void phoneBookSearchesAndAddsContacts() {
		// Registers ContactsProvider for the contacts authority, so PhoneBook's queries read the
		// rows inserted here.
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		// Three contacts: one number with a country code and punctuation, one short number, and
		// one that gives the same ten digits as the first.
		String[][] book = {{"Иван", "+7 (912) 345-67-89"}, {"Илья", "12-34"}, {"Пётр", "8 912 345 67 89"}};
		for (String[] b : book) {
			ContentValues v = new ContentValues();
			v.put("display_name", b[0]);
			v.put("data1", b[1]);
			app().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
		}
		Clients c = Robolectric.setupActivity(Clients.class);
		c.findViewById(R.id.ivAddContact).performClick();
		PhoneBook p = Robolectric.buildActivity(PhoneBook.class, shadowOf(c).getNextStartedActivity()).setup().get();
		assertEquals(3, count(p, R.id.lvSpisCont));
		// "и" matches "Иван" and "Илья" but not "Пётр", so the search also ignores case here.
		type(p, R.id.etSearchTel, "и");
		assertEquals(2, count(p, R.id.lvSpisCont));
		row(p, R.id.lvSpisCont, 1).findViewById(R.id.ivAddCont).performClick();
		assertEquals("У контакта отсутствует или неверный номер!", ShadowToast.getTextOfLatestToast());
		row(p, R.id.lvSpisCont, 0).findViewById(R.id.ivAddCont).performClick();
		// Only the digits are kept and the leading country code is dropped: "+7 (912) 345-67-89"
		// is stored as "9123456789".
		assertEquals("9123456789", get("SELECT P.Phone FROM PHONE AS P JOIN CLIENTS AS C ON C.ID=P.IDClient WHERE C.NClient='Иван'"));
		// After a contact is added, PhoneBook opens ClientsTel for it.
		Intent tel = shadowOf(p).getNextStartedActivity();
		assertEquals(ClientsTel.class.getName(), tel.getComponent().getClassName());
		type(p, R.id.etSearchTel, "Пётр");
		row(p, R.id.lvSpisCont, 0).findViewById(R.id.ivAddCont).performClick();
		// "8 912 345 67 89" gives the same ten digits as Иван's number, so it is refused with the
		// existing client's name, and CLIENTS keeps one row.
		assertEquals("Клиент уже существует с именем \"Иван\"", ShadowToast.getTextOfLatestToast());
		assertEquals("1", get("SELECT COUNT(*) FROM CLIENTS"));
	}
}
