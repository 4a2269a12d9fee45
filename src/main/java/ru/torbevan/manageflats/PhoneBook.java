/*
 * Lists the device's phone contacts, filtered by a search box matched against display names. It
 * imports a tapped contact as a client. The import reduces the contact's number to its last 10
 * digits and refuses it if a client already has that number. Otherwise it inserts a CLIENTS row
 * and a linked PHONE row in one transaction, then opens ClientsTel with the new ID. The new
 * client's ID is kept in IDClient and returned to the caller under "ID", either after ClientsTel
 * returns or when Back is pressed.
 */
package ru.torbevan.manageflats;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

@SuppressLint("NewApi")
public class PhoneBook extends Activity{

	EditText eSearch;
	SQLiteDatabase sqdb;
	Cursor Cur;
	ListView lSpisCont;
	myAdapter mAdapter;
	/**
	 * Stays empty until a contact is imported.
	 */
	String IDClient="";
	/**
	 * An empty pattern queries all rows; otherwise the pattern is trimmed and becomes a
	 * case-insensitive substring match, e.g. " ann " gives "%ann%". Blank input such as "  " is
	 * not empty, so it becomes "%%", which matches any name.
	 */
	void UpdateContact(String SearchPattern){
				
		String WhereLike;
		String[] WhereArgs;
		if (SearchPattern.isEmpty()) {
			WhereLike="";
			WhereArgs=null;
		} else {
			WhereLike="display_name LIKE ? COLLATE NOCASE";
			WhereArgs=new String[] {"%"+SearchPattern.trim()+"%"};
		}
		if (Cur!=null) {
			// The cursor stops being managed before it is closed, so the activity will not later
			// requery a closed cursor.
			stopManagingCursor(Cur);
			Cur.close();
		}
		Cur = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				 new String[] {"_id", "display_name",
				        "data1" }, WhereLike, WhereArgs, "display_name");
		startManagingCursor(Cur);
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phone_book);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeAsUpIndicator(R.drawable.prev);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		eSearch= (EditText) findViewById(R.id.etSearchTel);
		eSearch.addTextChangedListener(new TextWatcher() {	
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
				UpdateContact(s.toString());
				mAdapter.notifyDataSetChanged();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {		
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		// Loads the first result before the adapter is created, since getCount dereferences Cur.
		UpdateContact(eSearch.getText().toString());
		
		lSpisCont = (ListView)findViewById(R.id.lvSpisCont);
		mAdapter=new myAdapter(getApplicationContext()); 
		lSpisCont.setAdapter(mAdapter);
		
		// The database is only used by AddContact, which runs on a later tap.
		DB sqh=new DB(this);
		sqdb = sqh.getWritableDatabase();
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
 
        // Request code 2 comes from AddContact. Whatever ClientsTel returns, this screen passes
        // IDClient back and closes.
        if (requestCode == 2) {
             Intent data1 = new Intent();
             data1.putExtra("ID", IDClient);
             setResult(RESULT_OK, data1);
             finish();        	 
        } 
    }
	
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean result = true;

		switch (item.getItemId()) {

		case android.R.id.home:
			if (getParentActivityIntent() == null) {
				onBackPressed();
			} else {
				NavUtils.navigateUpFromSameTask(this);
			}
			break;

		default:
			result= super.onOptionsItemSelected(item);
			break;
		}

		return result;

	}
	
	public class myAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;

		public myAdapter(Context ctx) {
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
		/**
		 * Ignores position and reads the current cursor row.
		 */
		public String getString(int position) {
			return Cur.getString(Cur
					.getColumnIndexOrThrow("display_name"));	
		
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {			
				view = mLayoutInflater.inflate(R.layout.itemcontact, null);
			}
			Cur.moveToPosition(position);
			TextView tCont=(TextView)view.findViewById(R.id.tvCont); 
			String sCont=Cur.getString(Cur.getColumnIndexOrThrow("display_name"));
			tCont.setText(sCont);
			tCont.setTextColor(getResources().getColor(R.color.Grey));
			ImageView ivAddCont = (ImageView)view.findViewById(R.id.ivAddCont);
			// The tag is the Integer position, which the click handler parses back through
			// toString.
			ivAddCont.setTag(position);
			ivAddCont.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
								int pos=Integer.parseInt(view.getTag().toString());
								Cur.moveToPosition(pos);
								AddContact(Cur.getString(Cur.getColumnIndexOrThrow("display_name")), 
										   Cur.getString(Cur.getColumnIndexOrThrow("data1")));
												
				}
			});
			return view;
			
		}
    };
    
    /**
     * Keeps the characters of data that appear in filter, in order; e.g. "+7 (912) 345-67-89" with
     * digits gives "79123456789".
     */
    public String filterString(String data, String filter){

	    StringBuffer res = new StringBuffer();

	    for (int i = 0; i < data.length(); i++) {
	    	char ch=data.charAt(i);
	      if (-1 < filter.indexOf(ch)) res.append(ch);
	    }

	    return res.toString();

	}

	void AddContact(String Name, String Phone) {
		Phone=filterString(Phone,"0123456789");
		// Fewer than 10 digits aborts the import; otherwise only the last 10 are kept, e.g.
		// "79123456789" becomes "9123456789".
		if (Phone.length()<10) {
			Toast.makeText(getApplicationContext(), 
					"У контакта отсутствует или неверный номер!", Toast.LENGTH_LONG).show();
			return;
		} else {
		Phone=Phone.substring(Phone.length()-10);
		
		
		// Looks for an existing client linked to the same 10-digit number; column 0 is that
		// client's name, used in the warning.
		String Sql= "SELECT C.NClient, P.Phone FROM CLIENTS AS C LEFT JOIN PHONE AS P ON P.IDClient=C.ID WHERE P.Phone="+Phone;
		Cursor C=sqdb.rawQuery(Sql, null);
		if (C!=null && (C.getCount()>0)){
			C.moveToFirst();
			Toast.makeText(getApplicationContext(), 
					"Клиент уже существует с именем \""+C.getString(0)+"\"", Toast.LENGTH_LONG).show();
			C.close();
			return;
		} else {
			C.close();
			long id;			
			// Both inserts share one transaction, so a client row is committed only together with
			// its phone row.
			sqdb.beginTransaction();
			ContentValues row1= new ContentValues(); 
			row1.put("NClient", Name.trim());
			id=sqdb.insert("CLIENTS", null, row1);
			// insert returns the rowid, and the client's ID column is read back by that rowid so
			// the PHONE row links to the stored ID.
			Sql= "SELECT ID FROM CLIENTS WHERE rowid="+id;
			C=sqdb.rawQuery(Sql, null);
			C.moveToFirst();
			int ID=C.getInt(0); 
			C.close();
			ContentValues row2= new ContentValues(); 
			row2.put("IDClient", ID);
			row2.put("Phone", Phone);
			sqdb.insert("PHONE", null, row2);
			sqdb.setTransactionSuccessful();
			sqdb.endTransaction();
			IDClient=String.valueOf(ID);
			Toast.makeText(getApplicationContext(), 
					"Клиент добавлен!", Toast.LENGTH_LONG).show();
			Intent I = new Intent(getApplicationContext(), ClientsTel.class);
			Log.e("111ID CLIENT !!!!!!!!", "ID - " + ID);
			I.putExtra("ID", String.valueOf(ID));
			// Request code 2 is handled in onActivityResult, which returns the new ID and finishes
			// this screen.
			startActivityForResult(I, 2);
			
		}		
	}}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back stores IDClient (possibly empty) as the result before the default handling closes
		// the activity.
		if  (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent data = new Intent();
			data.putExtra("ID", IDClient);
	        setResult(RESULT_OK, data);
	        
		}
		return super.onKeyDown(keyCode, event);
	}
	
	

}
