/*
 * Edits one FLATS row, chosen by the int extra IDFLAT, and sends it to a server through
 * manageflats. onCreate wires the form, opens a writable database, loads the row into the shared
 * cursor Cur with UpdateFlats and copies it into the widgets with RefreshFlatData. Any user change
 * sets Edit, and SaveFlat writes the form back when Edit is set, on Send or on destroy. Send
 * builds files and starts a chain of broadcasts on the manageflats.FLATS action whose KEY values
 * trigger the next upload, mark the row updated and reload the form. Clients are chosen through
 * the Clients activity with request code 1.
 */
package ru.torbevan.manageflats;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

@SuppressLint("NewApi")
public class MainActivity extends Activity {
	TextView tIMEI, tClient, tLastUpd;
	EditText eAdress, eNumTel, eTO;
	CheckBox cLog, cNumKeyb;
	Cursor Cur;
	ImageView iDelClient;
	BroadcastReceiver BR;
	/**
	 * 0 means no client or no flat: no CLIENTS row has ID 0, since AUTOINCREMENT IDs start at 1,
	 * and SaveFlat is skipped while TekFlatID is 0.
	 */
	int TekClientID=0, TekFlatID=0;

	SQLiteDatabase sqdb;
	/**
	 * Set by any text or checkbox change; cleared at the end of RefreshFlatData and in SaveFlat.
	 */
	boolean Edit = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeAsUpIndicator(R.drawable.prev);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		tIMEI = (TextView)findViewById(R.id.tvIMEI);
		eAdress= (EditText)findViewById(R.id.etAdress);
		eNumTel= (EditText)findViewById(R.id.etNumTel);
		eTO= (EditText)findViewById(R.id.etTO);
		cLog = (CheckBox)findViewById(R.id.cbLog);
		cNumKeyb = (CheckBox)findViewById(R.id.cbNumKeyb);
		tClient = (TextView)findViewById(R.id.tvClient);
		tLastUpd = (TextView)findViewById(R.id.tvLastUpdD);

		Button b = (Button)findViewById(R.id.btSend);
		b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.send, 0, 0, 0);		
		b = (Button)findViewById(R.id.btMainLog);
		b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.list, 0, 0, 0);
		b = (Button)findViewById(R.id.bOpen);
		b.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_open, 0, 0, 0);
		
		// any change in the form marks the flat as edited
		TextWatcher tw = new TextWatcher() {
			// setText calls in RefreshFlatData also fire this listener, which is why
			// RefreshFlatData clears Edit only at its end.
			public void onTextChanged(CharSequence s, int start, int before,int count) {Edit = true;}
			public void beforeTextChanged(CharSequence s, int start, int count,int after){}
			public void afterTextChanged(Editable s){}
		};

		eAdress.addTextChangedListener(tw);
		eTO.addTextChangedListener(tw);
		eNumTel.addTextChangedListener(tw);
		// Because tClient is watched, a client picked or removed through GetClient counts as an
		// edit.
		tClient.addTextChangedListener(tw);
		
		cLog.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	Edit = true;
	        }
	    });
		
		cNumKeyb.setOnCheckedChangeListener(new OnCheckedChangeListener() {
	        @Override
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	        	Edit = true;
	        }
	    });

		DB sqh = new DB(getApplicationContext());
		sqdb = sqh.getWritableDatabase();
		
		LinearLayout l = (LinearLayout)findViewById(R.id.llClient);
		l.setFocusableInTouchMode(true);
		// Opens Clients with the current client ID; the choice comes back in onActivityResult
		// under request code 1.
		l.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent Clients1 = new Intent(getApplicationContext(), Clients.class);
				Clients1.putExtra("ID",TekClientID);
				startActivityForResult(Clients1,1);
			}
		});
	
		tClient.setFocusable(true);
		tClient.setFocusableInTouchMode(true);
		tClient.requestFocus();
		iDelClient= (ImageView)findViewById(R.id.ivDelClient);
		iDelClient.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With ID 0, GetClient shows the unassigned label; the change is stored on the
				// next SaveFlat.
				TekClientID = 0;
				GetClient();
			}
		});

		// UpdateFlats must run before RefreshFlatData, which reads the first row of Cur.
		TekFlatID = getIntent().getExtras().getInt("IDFLAT");
		UpdateFlats();
		RefreshFlatData();

		// Reacts by KEY: TSK and PHN send the .phn and .phk files, PHK reports RezSend and requests
		// "upd" on success, UPD marks an update, and LASTUPD reloads. FLAT, sent by SaveFlat, matches
		// no case.
		BR = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				int Key=intent.getIntExtra("KEY", 0);
				Log.e("Key",String.valueOf(Key));
				switch(Key){
				// The upload order is tsk (from SendFlat), then phn, then phk, and each step
				// starts when the broadcast for the previous one arrives.
				case manageflats.TSK:
					String[] commPHN = {manageflats.GetStringAuth(),"sendfile",tIMEI.getText().toString().trim()+".phn","PHN"};
					manageflats.SendToHTTP(commPHN);
					break;
				case manageflats.PHN:
					String[] commPHK = {manageflats.GetStringAuth(),"sendfile",tIMEI.getText().toString().trim()+".phk","PHK"};			   
					manageflats.SendToHTTP(commPHK);
					break;
				case manageflats.PHK:
					// SendFlat sets RezSend to true before the chain starts; it is read here,
					// after the last file, to pick the success or failure toast.
					if (manageflats.RezSend){
						Toast.makeText(getApplicationContext(), "Данные успешно переданы!!!", Toast.LENGTH_SHORT).show();
						String[] commP = {manageflats.GetStringAuth(),"upd",tIMEI.getText().toString().trim()};
						manageflats.SendToHTTP(commP);
					}
					else
						Toast.makeText(getApplicationContext(), "Что-то пошло не так!!!", Toast.LENGTH_SHORT).show();
					break;
				case manageflats.UPD:
					// The row is looked up by the IMEI shown on screen, quoted into the selection
					// string.
					Cursor C = sqdb.query("FLATS", new String[] {"*"}, "IMEI=\""+tIMEI.getText().toString().trim()+ "\"", null, null, null, null);
					C.moveToFirst();
					ContentValues row = new ContentValues();
					row.put("Upd", 1);
					// StartUpd stores epoch milliseconds, unlike LOGS.DataT, which LogsActivity
					// treats as seconds.
					row.put("StartUpd", System.currentTimeMillis());
					sqdb.beginTransaction();
			        sqdb.update("FLATS", row, "ID=\"" + C.getInt(C.getColumnIndexOrThrow("ID")) + "\"", null);
			        sqdb.setTransactionSuccessful();
			        sqdb.endTransaction();
			        C.close();
				// UPD has no break, so it continues here and reloads the form after marking
				// Upd.
				case manageflats.LASTUPD:
					UpdateFlats();
					RefreshFlatData();
					break;
				}
			}
		};
		// Registered for the whole life of the activity and unregistered in onDestroy.
		registerReceiver(BR, new IntentFilter(manageflats.FLATS));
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

	private void RefreshFlatData(){
	    // Only the first row is read; UpdateFlats matches by primary key, so at most one row
	    // exists.
	    Cur.moveToFirst();  
	    tIMEI.setText(Cur.getString(Cur.getColumnIndexOrThrow("IMEI")));
	    eAdress.setText(Cur.getString(Cur.getColumnIndexOrThrow("Adress")));
	    eNumTel.setText(Cur.getString(Cur.getColumnIndexOrThrow("NumTel")));
	    if(Cur.getInt(Cur.getColumnIndexOrThrow("NumTelSrv")) > 0) 
	    	eNumTel.setEnabled(false);
	    else 
	    	eNumTel.setEnabled(true);
	    	
	    eTO.setText(Cur.getString(Cur.getColumnIndexOrThrow("TimO")));

		if(Cur.getInt(Cur.getColumnIndexOrThrow("GetLog"))>0)
			cLog.setChecked(true);
		else
			cLog.setChecked(false);

		if(Cur.getInt(Cur.getColumnIndexOrThrow("NumKeyb"))>0)
			cNumKeyb.setChecked(true);
		else
			cNumKeyb.setChecked(false);

	    TekClientID = Cur.getInt(Cur.getColumnIndexOrThrow("IDClient"));
	    TekFlatID = Cur.getInt(Cur.getColumnIndexOrThrow("ID"));
	    // TimUpd is treated as epoch milliseconds: a value 13 hours old gives a difference of
	    // 46800000, above 43200000, so the text turns red.
	    Long LastUpd = Cur.getLong(Cur.getColumnIndexOrThrow("TimUpd"));
	    Date D = new Date(LastUpd);
		tLastUpd.setText(DateFormat.format("dd-MM-yyyy kk:mm:ss", D));
		// updated within the last 12 hours
		if(System.currentTimeMillis() - LastUpd < 43200000)
			tLastUpd.setTextColor(getResources().getColor(R.color.c_green));
		else
			tLastUpd.setTextColor(getResources().getColor(R.color.c_red));
		
	    GetClient();
	    // Cleared last, after every setText and setChecked above has fired the change listeners.
	    Edit = false;
	    LinearLayout lFlat = (LinearLayout)findViewById(R.id.llFlat);
	    lFlat.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Without data the client is unchanged; if the ID extra is missing, TekClientID also keeps
		// its value.
		if(data!=null){
			switch (requestCode) {
			case 1:
				TekClientID = data.getIntExtra("ID", TekClientID);
				GetClient();
				break;

			default:
				break;
			}
		}
	}

	private void GetClient(){
		Cursor C= sqdb.query("CLIENTS", new String[] {"NClient"}, "ID=\""+TekClientID+"\"", null, null, null, null);
		// ID 0 or a removed client finds no row, so the not-settled label appears and the remove
		// icon is hidden.
		if(C.getCount()==0){
			tClient.setText("<<НЕ ЗАСЕЛЁН>>");
			tClient.setTextColor(getResources().getColor(R.color.c_red));
			iDelClient.setVisibility(View.GONE);
		}
		else{
			C.moveToFirst();
			tClient.setText(C.getString(C.getColumnIndexOrThrow("NClient"))); 
			tClient.setTextColor(getResources().getColor(R.color.c_green));
			iDelClient.setVisibility(View.VISIBLE);
		}
		C.close();
	}

	/**
	 * Writes every form field plus TekClientID to row TekFlatID; TimO is stored as the raw typed
	 * text.
	 */
	private void SaveFlat() {
		ContentValues row = new ContentValues();
		row.put("TimO", eTO.getText().toString());
		row.put("Adress", eAdress.getText().toString());
		row.put("NumTel", eNumTel.getText().toString());
		if(cLog.isChecked())
			row.put("GetLog", 1);
		else
			row.put("GetLog", 0);

		if(cNumKeyb.isChecked())
			row.put("NumKeyb", 1);
		else
			row.put("NumKeyb", 0);
		
		row.put("IDClient", TekClientID);
		sqdb.beginTransaction();
		sqdb.update("FLATS", row, "ID=\"" + TekFlatID + "\"", null);
		sqdb.setTransactionSuccessful();
		sqdb.endTransaction();

		// Announces the save on the FLATS action with KEY FLAT.
		Intent IS = new Intent(manageflats.FLATS);
		IS.putExtra("KEY", manageflats.FLAT);

		Toast.makeText(getApplicationContext(), "Сохранено...", Toast.LENGTH_SHORT).show();
		Edit = false;
		sendBroadcast(IS);
	}

	private void SendFlat() {
		// Re-reads the row by IMEI so the files built by CreateTSK and CreatePHNPHK reflect what
		// SaveFlat just wrote.
		Cursor C = sqdb.query("FLATS", new String[] {"*"}, "IMEI=\""+tIMEI.getText().toString().trim()+ "\"", null, null, null, null);
		C.moveToFirst();
		manageflats.CreateTSK(C);
		manageflats.CreatePHNPHK(C);
		C.close();
		manageflats.RezSend=true;
		String[] comm = {manageflats.GetStringAuth(),"sendfile",tIMEI.getText().toString().trim()+".tsk","TSK"};
		manageflats.SendToHTTP(comm);
	}

	public void ButtonClick(View v) {
		switch (v.getId()) {
		case R.id.ibCall:
			String Tel = eNumTel.getText().toString().trim();
			// Example: 9001234567 has 10 digits and dials +79001234567; any other length only
			// shows a toast.
			if(Tel.length()==10){
				Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+7" + Tel));
				if (intent.resolveActivity(getPackageManager()) != null)
					startActivity(intent);
			}
			else Toast.makeText(getApplicationContext(), "Неверный номер блока!", Toast.LENGTH_LONG).show();
			break;

		case R.id.bOpen:
			String IMEI = tIMEI.getText().toString().trim();
			String[] comm = {manageflats.GetStringAuth(),"open",IMEI};
			manageflats.SendToHTTP(comm);
			break;			
				
		case R.id.btMainLog:
			Intent I = new Intent(getApplicationContext(), LogsActivity.class);
			I.putExtra("IDFLAT", String.valueOf(TekFlatID));
			startActivity(I);
			break;

		case R.id.btSend:
			// Unsaved edits are written first so that the query in SendFlat sees them.
			if (Edit && TekFlatID > 0) SaveFlat();
			SendFlat();
		}
	}

	private void UpdateFlats() {
		// Closes the previous cursor before each reload, since the UPD and LASTUPD broadcasts call
		// this repeatedly.
		if (Cur != null) Cur.close();
		Cur = sqdb.query("FLATS", new String[] { "*" }, "ID=\"" + TekFlatID+ "\"", null, null, null, null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The pending save runs before sqdb is closed below, because it needs the open database.
		if (Edit && TekFlatID > 0) {
			SaveFlat();
		}
		setResult(RESULT_OK);
		unregisterReceiver(BR);
		sqdb.close();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		// Back sets RESULT_OK and finishes; other keys only reach super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(RESULT_OK);
			finish();
		}
		return false;
	}
}
