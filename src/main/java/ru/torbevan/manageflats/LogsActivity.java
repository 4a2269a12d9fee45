/*
 * Shows the access log of one flat, whose ID arrives as the string extra IDFLAT. onCreate reads
 * the flat's IMEI and address for the header. UpdateLog loads the flat's LOGS rows into the shared
 * cursor Cur, and the inner myAdapterLog renders Cur row by row into the list. UpdateLog must run
 * before the adapter is attached, because getCount and getView read Cur directly. Each row shows
 * the caller as a client name or a bare number, the time, and a check or cross for the Good flag.
 */
package ru.torbevan.manageflats;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

@SuppressLint("NewApi")
public class LogsActivity extends Activity {

	SQLiteDatabase sqdb;
	myAdapterLog mAdapterLog;
	/**
	 * Shared by the activity and the adapter; getView moves it to the requested row before each
	 * read.
	 */
	Cursor Cur;
	String IDFlat;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.logs);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
    	getActionBar().setHomeAsUpIndicator(R.drawable.prev);
    	
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		DB sqh = new DB(getApplicationContext());
		sqdb = sqh.getReadableDatabase();
		
		// MainActivity puts the flat ID here as a string, and both queries bind it as the only
		// parameter.
		IDFlat = getIntent().getExtras().getString("IDFLAT");

		Log.e("ID_FLAT", "ID "+IDFlat);

		Cursor C = sqdb.rawQuery( "SELECT IMEI, Adress FROM FLATS WHERE ID=?", new String[] {String.valueOf(IDFlat)});
		
		TextView tvLogFlat = (TextView)findViewById(R.id.tvLogFlats);
		// An unknown ID gives no row, so the header keeps the text the layout set.
		if(C!=null&&C.getCount()>0) {
			C.moveToFirst();
			String flat = C.getString(1);
			// without an address the flat is shown by its IMEI
			if(flat==null||flat.isEmpty()) {
				flat = C.getString(0);
				tvLogFlat.setTextColor(getResources().getColor(R.color.c_blue));
			}
			else tvLogFlat.setTextColor(getResources().getColor(R.color.c_green));
			tvLogFlat.setText(flat);
		}
		C.close();

		UpdateLog();
		mAdapterLog = new myAdapterLog(getApplicationContext());
		ListView lvLogs = (ListView)findViewById(R.id.lvLogs);
		lvLogs.setAdapter(mAdapterLog);
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			if (getParentActivityIntent() == null) onBackPressed();
			else NavUtils.navigateUpFromSameTask(this);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	void UpdateLog() {
		// Each log row is matched to a client through PHONE: the subquery finds the IDClient
		// owning the logged number. LEFT JOIN keeps rows whose number has no client, with NClient
		// null. If several clients share a number, the scalar subquery yields only one. Rows come
		// newest first by DataT.
		Cur = sqdb.rawQuery( "SELECT DataT, L.Phone, Good, C.NClient FROM LOGS AS L "+ 
		"LEFT JOIN CLIENTS AS C ON C.ID=" +
		 "(SELECT IDClient FROM PHONE AS PH WHERE PH.Phone=L.Phone) "+
		 "WHERE L.IDFlat=? ORDER BY DataT DESC", new String[] {String.valueOf(IDFlat)});
	}


	public class myAdapterLog extends BaseAdapter {
		private LayoutInflater mLayoutInflater;

		public myAdapterLog(Context ctx) {
			mLayoutInflater = LayoutInflater.from(ctx);
		}

		@Override
		public int getCount() {
			return Cur.getCount();
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public String getString(int position) {
			return Cur.getString(Cur.getColumnIndex("Phone"));
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			if (convertView == null) convertView = mLayoutInflater.inflate(R.layout.itemlog, null);
			// The cursor is moved on every call because the list asks for rows in any order and
			// reuses views.
			Cur.moveToPosition(position);
			TextView tPhone = (TextView)convertView.findViewById(R.id.tvLogPhone);
			String client = Cur.getString(Cur.getColumnIndex("NClient"));
			// Example: number 9001234567 with no client shows "+79001234567"; with client X it
			// shows "X(+79001234567)".
			if(client == null)
				client = "+7"+Cur.getString(Cur.getColumnIndex("Phone"));
			else 
				client = client+"(+7"+Cur.getString(Cur.getColumnIndex("Phone"))+")";
			
			tPhone.setText(client);
			
			TextView tTime = (TextView)convertView.findViewById(R.id.tvLogTime);
			// DataT is stored in seconds
			Date D = new Date(Cur.getLong(Cur.getColumnIndex("DataT"))*1000);
			tTime.setText(DateFormat.format("dd-MM-yyyy kk:mm:ss", D));
			
			LinearLayout llItem = (LinearLayout)convertView.findViewById(R.id.llItemLog);
			ImageView ivOpen = (ImageView)convertView.findViewById(R.id.ivLogOpen);
			// A Good value of 0 shows nocheck, and any other value shows check.
			if(Cur.getInt(Cur.getColumnIndex("Good"))==0) 
				 ivOpen.setImageDrawable(getResources().getDrawable(R.drawable.nocheck));
			else
				 ivOpen.setImageDrawable(getResources().getDrawable(R.drawable.check));	
			
			// Even rows get khaki backgrounds with grey text and odd rows the reverse. Both
			// branches set every colour because a reused convertView still carries the other row's
			// colours.
			if(position % 2  == 0) {
				tPhone.setBackgroundColor(getResources().getColor(R.color.Khaki));
				tTime.setBackgroundColor(getResources().getColor(R.color.Khaki));
				llItem.setBackgroundColor(getResources().getColor(R.color.Khaki));
				tPhone.setTextColor(getResources().getColor(R.color.Grey));
				tTime.setTextColor(getResources().getColor(R.color.Grey));
			}
			else {
				tPhone.setBackgroundColor(getResources().getColor(R.color.Grey));
				tTime.setBackgroundColor(getResources().getColor(R.color.Grey));
				llItem.setBackgroundColor(getResources().getColor(R.color.Grey));
				tPhone.setTextColor(getResources().getColor(R.color.Khaki));
				tTime.setTextColor(getResources().getColor(R.color.Khaki));
			}
			return convertView;
		}

	}
}
