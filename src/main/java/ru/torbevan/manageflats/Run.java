/*
 * Keeps one cursor over FLATS joined to CLIENTS, and an adapter that reads each row from that
 * cursor by position, so the cursor is the state they share. onCreate fills the cursor before it
 * attaches the adapter. A refresh only sends a getflats request. The list changes later, when the
 * FLATS broadcast arrives and the receiver re-runs the query and notifies the adapter.
 */
package ru.torbevan.manageflats;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * The launcher screen: starts the service manageflats and lists FLATS with the settled client's
 * name. Every FLATS broadcast re-reads the list.
 */
@SuppressLint("NewApi")
public class Run extends Activity {
	/**
	 * Opened once in onCreate and used only by UpdateFlats.
	 */
	SQLiteDatabase		sqdb;
	/**
	 * Replaced by each UpdateFlats call and read by the adapter on every getCount and getView. It
	 * must never be null once the ListView has the adapter.
	 */
	Cursor				Cur;
	myAdapter			mAdapter;
	BroadcastReceiver	BR;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_run);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		startService(new Intent(this, manageflats.class));
		DB sqh = new DB(getApplicationContext());
		sqdb = sqh.getWritableDatabase();
		// Runs before setAdapter because the ListView calls getCount at once, and getCount reads
		// Cur.
		UpdateFlats();
		mAdapter = new myAdapter(getApplicationContext());
		ListView lFlats = (ListView)findViewById(R.id.lvFlats);
		lFlats.setAdapter(mAdapter);
		ImageView iRefresh = (ImageView)findViewById(R.id.ivRefreshFlats);
		iRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RefreshFlats();
			}
		});
		// The adapter keeps no rows of its own, so it shows the new data only after Cur is
		// replaced and notifyDataSetChanged makes the list ask again.
		BR = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				UpdateFlats();
				mAdapter.notifyDataSetChanged();
			}
		};
		// Only broadcasts with the action manageflats.FLATS reach it, whatever KEY extra they
		// carry. onDestroy removes it.
		registerReceiver(BR, new IntentFilter(manageflats.FLATS));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_settings:
			startActivity(new Intent(this, SettingsActivity.class));
			return true;
		case R.id.action_clients:
			startActivity(new Intent(this, Clients.class));
			return true;
		case R.id.action_tel:
			startActivity(new Intent(this, MyTel.class));
			return true;
		case R.id.action_refresh:
			RefreshFlats();
			return true;
		case R.id.action_exit:
			// Stops the service before closing the screen, so no polling is left running after
			// exit.
			stopService(new Intent(this, manageflats.class));
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	// Asks the server for its flats; UpdateHTTP adds the new ones and broadcasts FLATS.
	private void RefreshFlats() {
		String[] comm = {manageflats.GetStringAuth(), "getflats"};
		manageflats.SendToHTTP(comm);
	}

	private void UpdateFlats() {
		// The LEFT JOIN keeps flats that have no client, with NClient null, so their rows show an
		// empty client name. Ordering by ID makes list position 0 the flat with the lowest ID.
		Cur = sqdb.rawQuery("SELECT F.ID, F.IMEI, F.Adress, C.NClient FROM FLATS AS F LEFT JOIN CLIENTS AS C ON C.ID=F.IDClient ORDER BY F.ID", null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in onCreate. Without it the receiver would outlive the
		// activity.
		unregisterReceiver(BR);
	}

	/**
	 * getItem and getItemId return only the position. The row data is always read again from Cur.
	 */
	public class myAdapter extends BaseAdapter {
		private LayoutInflater mLayoutInflater;

		public myAdapter(Context ctx) {
			mLayoutInflater = LayoutInflater.from(ctx);
		}
		public int getCount() {
			return Cur.getCount();
		}
		public Object getItem(int position) {
			return position;
		}
		public long getItemId(int position) {
			return position;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = mLayoutInflater.inflate(R.layout.itemflats, null);
			}
			// Cur is shared by every row, so it has to be moved to this position before any column
			// is read.
			Cur.moveToPosition(position);
			String nFlat = Cur.getString(Cur.getColumnIndexOrThrow("Adress"));
			// If the address is null or empty, the IMEI is shown instead. For example, a flat with
			// IMEI "222" and no address is listed as "222".
			if ((nFlat == null) || (nFlat.equals(""))) nFlat = Cur.getString(Cur.getColumnIndexOrThrow("IMEI"));
			((TextView)view.findViewById(R.id.tvFlats)).setText(nFlat);
			((TextView)view.findViewById(R.id.tvClientFlas)).setText(Cur.getString(Cur.getColumnIndexOrThrow("NClient")));
			// MainActivity reads IDFLAT as an int, LogsActivity as a String.
			final int ID = Cur.getInt(Cur.getColumnIndexOrThrow("ID"));
			// Listeners are set again on every getView because a recycled view still holds the
			// previous row's ID.
			LinearLayout LL = (LinearLayout)view.findViewById(R.id.llItemFlats);
			LL.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent I = new Intent(getApplicationContext(), MainActivity.class);
					I.putExtra("IDFLAT", ID);
					startActivity(I);
				}
			});
			view.findViewById(R.id.ivLogs).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent I = new Intent(getApplicationContext(), LogsActivity.class);
					I.putExtra("IDFLAT", String.valueOf(ID));
					startActivity(I);
				}
			});
			return view;
		}
	}
}
