/*
 * Shows the phone numbers stored in the SPHONE table as a list, and lets the user add a number
 * after a duplicate check and delete one after a confirmation dialog. Each change runs in a
 * database transaction. UpdateTel then re-queries the shared cursor Cur, and the adapter is
 * notified to redraw. The adapter reads every row straight from Cur by position. So Cur must be
 * queried before the adapter is attached, and it must be refreshed before each
 * notifyDataSetChanged call.
 */
package ru.torbevan.manageflats;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

@SuppressLint("NewApi")
public class MyTel extends Activity {
    LinearLayout lAddTel;
    ImageView iAddTel;
    EditText eAddTel;
    SQLiteDatabase sqdb;
    ImageView iSaveTel;
    /**
     * Shared by the activity and the adapter; UpdateTel replaces it, and getView moves it to
     * whatever row is being drawn.
     */
    Cursor Cur;
    myAdapter mAdapter;
    ImageView iDelTel;
    AlertDialog.Builder ad;
    /**
     * Position of the row picked for deletion, kept in a field so the dialog's "Yes" handler can
     * seek back to it after the list has moved the cursor.
     */
    int tekpos;
    String IDClient;
    Context context;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_tel);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeAsUpIndicator(R.drawable.prev);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        context=this;
		
	    DB sqh=new DB(this);
	    sqdb = sqh.getWritableDatabase();
	    
		eAddTel=(EditText)findViewById(R.id.etAddTel);
	    lAddTel = (LinearLayout) findViewById(R.id.llAddTel);
	    iAddTel = (ImageView) findViewById(R.id.ivAddTel);
	    iAddTel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The icon toggles the input row; hiding it also clears any typed text.
				if (lAddTel.getVisibility()==View.GONE) {
					lAddTel.setVisibility(View.VISIBLE);
					eAddTel.requestFocus();
				}  else {
					eAddTel.setText("");
					lAddTel.setVisibility(View.GONE);					
					
				}
				
			}
		});
	    
	    iSaveTel = (ImageView)findViewById(R.id.ivSaveTel);
	    iSaveTel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Exact string match on Phone, so differently formatted versions of the same
				// number count as distinct.
				Cursor C=sqdb.query("SPHONE", new String[] {"*"}, "Phone=?", new String[] {eAddTel.getText().toString()}, null, null, null);
				if (C.getCount()>0) {
					Toast.makeText(getApplicationContext(), 
							"Такой номер уже существует!", Toast.LENGTH_SHORT).show();
					
				} else {
					ContentValues row= new ContentValues();
					row.put("Phone", eAddTel.getText().toString());
					sqdb.beginTransaction();
					sqdb.insert("SPHONE", null, row);
					sqdb.setTransactionSuccessful();
					sqdb.endTransaction();
					eAddTel.setText("");
					lAddTel.setVisibility(View.GONE);
					// The old cursor does not see the new row, so it is re-queried before the list
					// is told to redraw.
					UpdateTel();
					mAdapter.notifyDataSetChanged();
				}
				C.close();
			}
		});
	    // Must run before the adapter is attached, because getCount reads Cur immediately.
	    UpdateTel();
	    
	    mAdapter=new myAdapter(getApplicationContext()); 
		ListView lTel=(ListView)findViewById(R.id.lvTel);
		lTel.setAdapter(mAdapter);
	    
		
    }
    /**
     * Home acts as Back when no parent activity is declared; otherwise it navigates up to the
     * parent.
     */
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
    /**
     * Closes the previous cursor before replacing it; on the first call Cur is still null.
     */
    private void UpdateTel() {
    	if(Cur!=null) Cur.close();
    	Cur=sqdb.query("SPHONE", new String[] {"*"}, null, null, null, null, null);    	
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

			// Both the item and its id are just the list position; rows are looked up through Cur
			// instead.
			return position;
		}

		@Override
		public long getItemId(int position) {

			return position;
		}
		
		/**
		 * Ignores position and reads whichever row Cur currently points at.
		 */
		public String getString(int position) {
			return Cur.getString(Cur
					.getColumnIndexOrThrow("Phone"));	
		
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {			
				view = mLayoutInflater.inflate(R.layout.itemtel, null);
			}
			// The cursor is shared, so it has to be positioned before each row is read.
			Cur.moveToPosition(position);
			TextView tTel=(TextView)view.findViewById(R.id.tvTel);
			String sTel=Cur.getString(Cur.getColumnIndexOrThrow("Phone"));
			tTel.setText(sTel);
			// A row equal to manageflats.SPH is drawn red, and every other row grey.
			if (manageflats.SPH.equals(sTel)) {
				tTel.setTextColor(getResources().getColor(R.color.c_red));
			} else {
				tTel.setTextColor(getResources().getColor(R.color.Grey));				
			}
			ImageView iDelTel = (ImageView)view.findViewById(R.id.ivDelTel);
			// The tag is rewritten on every bind, so a recycled view's delete icon always carries
			// its current row position.
			iDelTel.setTag(String.valueOf(position));
			iDelTel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Moves the cursor so the confirmation message shows the tapped row's number.
					tekpos=Integer.parseInt(view.getTag().toString());
					Cur.moveToPosition(tekpos);					
					ad = new AlertDialog.Builder(context);
					ad.setTitle("Удаление записи"); // заголовок
					ad.setIcon(getResources().getDrawable(R.drawable.delete));
					ad.setMessage("Удалить телефон: \""+Cur.getString(Cur
							.getColumnIndexOrThrow("Phone"))+"\"?"); // сообщение
					ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int arg1) {						
								// Re-seeks because redraws while the dialog is open may have moved
								// the cursor.
								Cur.moveToPosition(tekpos);
								sqdb.beginTransaction();
								// Deletes by value, so every SPHONE row holding this number is
								// removed.
								sqdb.delete("SPHONE", "Phone=?",
										new String[] {Cur.getString(Cur.getColumnIndexOrThrow("Phone"))});
								sqdb.setTransactionSuccessful();
								sqdb.endTransaction();
								UpdateTel();
								mAdapter.notifyDataSetChanged();
						}
					});
					ad.setNegativeButton("Нет", null);

					AlertDialog dialog = ad.create();

					// The buttons are styled in onShow because getButton returns null before the
					// dialog is shown.
					dialog.setOnShowListener(new DialogInterface.OnShowListener() {

						@Override
						public void onShow(DialogInterface dialog) {

							Button positiveButton = ((AlertDialog) dialog)
									.getButton(AlertDialog.BUTTON_POSITIVE);

							positiveButton.setBackground(getResources()
									.getDrawable(R.drawable.botton));
							positiveButton
									.setTextColor(context.getResources().getColor(R.color.Grey));
							positiveButton.setTypeface(Typeface.SANS_SERIF);
							positiveButton.invalidate();

							Button negativeButton = ((AlertDialog) dialog)
									.getButton(AlertDialog.BUTTON_NEGATIVE);

							negativeButton.setBackground(getResources()
									.getDrawable(R.drawable.botton));
							negativeButton
									.setTextColor(context.getResources().getColor(R.color.Grey));
							negativeButton.setTypeface(Typeface.SANS_SERIF);
							negativeButton.invalidate();

						}
					});

					dialog.show();
					dialog.getWindow().setBackgroundDrawableResource(
							R.drawable.edittext);	
				}
			});
			return view;			
		}
    };

}
