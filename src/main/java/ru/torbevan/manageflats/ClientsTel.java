/*
 * Shows one client's phone numbers and lets the user rename the client, add numbers and delete
 * numbers. The client ID comes from the launching Intent and scopes every query. The adapter reads
 * the shared cursor Cur, which UpdateTel replaces after each insert or delete, followed by
 * notifyDataSetChanged. A name change is only flagged while typing and is written to CLIENTS in
 * onPause. The back key returns the client ID to the caller.
 */
package ru.torbevan.manageflats;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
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
public class ClientsTel extends Activity {
	Context 			context;
	AlertDialog.Builder ad;

	myAdapter			mAdapter;
	EditText			eClientToTel;
	EditText			eAddTel;
	LinearLayout		lAddTel;
	ImageView			iAddTel;
	ImageView			iSaveTel;
	ImageView			iDelTel;

	/**
	 * Position of the row whose delete dialog is open, kept in a field because the dialog's Yes
	 * handler runs later.
	 */
	int 				tekpos;
	SQLiteDatabase		sqdb;
	Cursor				Cur;
	String				IDClient;
	/**
	 * Set by the name watcher and read in onPause; nothing resets it to false.
	 */
	boolean 			EditName = false;

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clients_tel);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeAsUpIndicator(R.drawable.prev);
// Запрещаем вращение экрана :-)
		setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
// Блок основных параметров запуска активити
		context								= this;
		// The caller must put "ID" in as a String extra, as the edit button in the client list
		// does, because the ID is passed to the queries as a selection argument.
		IDClient 							= getIntent().getExtras().getString("ID");
		Log.e("ID CLIENT !!!!!!!!", "ID - " + IDClient);
		DB sqh 								= new DB(this);
		sqdb 								= sqh.getWritableDatabase();
		// A CLIENTS row with this ID must exist, because the first row is read without checking
		// what moveToFirst returns.
		Cursor C							= sqdb.query("CLIENTS", new String[] {"NClient"}, "ID=?", new String[] {IDClient}, null, null,null);
		C.moveToFirst();
// Строка имени клиента
		eClientToTel						= (EditText)findViewById(R.id.etClientToTel);
		eClientToTel.setText(C.getString(C.getColumnIndexOrThrow("NClient")));
		C.close();
		// The watcher is added after setText, so loading the stored name does not mark it as
		// edited; any later keystroke does, even if the text ends up unchanged.
		eClientToTel.addTextChangedListener(new TextWatcher() { 
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				EditName = true;
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {} 
		});
// Строка добавления телефона
		eAddTel								= (EditText)findViewById(R.id.etAddTel);
// Строка добавления нового телефона
		lAddTel								= (LinearLayout) findViewById(R.id.llAddTel);
// Кнопка "добавление нового телефона"
		iAddTel								= (ImageView)findViewById(R.id.ivAddTel);
// Реакция на нажатие кнопки "добавление нового телефона"
		iAddTel.setOnClickListener(new View.OnClickListener () {
			public void onClick(View v) {
// Если кнопки не видно, делаем ее видимой и ставим курсор в строку ввода номера
				if(lAddTel.getVisibility() == View.GONE) {
					lAddTel.setVisibility(View.VISIBLE);
					eAddTel.requestFocus();
				}
				else {
// Если она видимa, чистим поле ввода и прячем ее обратно
					eAddTel.setText("");
					lAddTel.setVisibility(View.GONE);		
				}
			}
		});
// Кнопка сохранения нового телефона
		iSaveTel							= (ImageView)findViewById(R.id.ivSaveTel);
// Реакция на нажатие кнопки "сохранить тел. номер"
		iSaveTel.setOnClickListener(new View.OnClickListener () {
			public void onClick(View v) {
// Проверяем: если номер уже существует, сообщаем и ничего не делаем
				Cursor C = sqdb.query("PHONE", new String[] {"*"}, "Phone=? AND IDClient=?",
						new String[] {eAddTel.getText().toString(), IDClient}, null, null, null);		
				// The duplicate check uses exact text within this client only, so the same number
				// can belong to several clients, and "123" and " 123" count as different numbers.
				// Empty input passes the check.
				if(C.getCount() > 0) {
					Toast.makeText(getApplicationContext(), "Такой номер уже существует!", Toast.LENGTH_SHORT).show();
				}
				else {
// Если номер добавляется корректно, записываем его в базу
					ContentValues row = new ContentValues();
					row.put("Phone", eAddTel.getText().toString());
					row.put("IDClient", IDClient);
					sqdb.beginTransaction();
					sqdb.insert("PHONE", null, row);
					sqdb.setTransactionSuccessful();
					sqdb.endTransaction();
// Переводим строку ввода в исходное состояние: делаем строку невидимой, очищаем поле ввода
					eAddTel.setText("");
					lAddTel.setVisibility(View.GONE);
// Обновляем курсор и вывод в ListView
					UpdateTel();
					mAdapter.notifyDataSetChanged();			
				}	
				// Closes the query cursor in both branches.
				C.close();
			}
		});
// Заполняем курсор данными из таблицы
		UpdateTel(); 	
// Выводим телефоны в ListView через myAdapter
		mAdapter							= new myAdapter(getApplicationContext());
		// UpdateTel has already filled Cur above, and the adapter's getCount reads it, so that
		// call must come before setAdapter.
		ListView lTel						= (ListView)findViewById(R.id.lvTel);
		lTel.setAdapter(mAdapter);  
	}
	
// Закрыть активити
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				if(getParentActivityIntent() == null)
			    	onBackPressed();
				else
			    	NavUtils.navigateUpFromSameTask(this);
			    return true;
				}
			default: {
				return super.onOptionsItemSelected(item);
				}
		}
	}

// Функция обновления телефонных номеров по выбранному клиенту
	private void UpdateTel() {
		// The previous cursor is closed before the field is reassigned; the adapter always reads
		// the field, so notifyDataSetChanged picks up the new result.
		if(Cur != null) Cur.close();
		Cur = sqdb.query("PHONE", new String[] {"*"}, "IDClient=?", new String[] {IDClient}, null, null, null);
	} 

// При выходе из ClientsTel сохраняем имя клиента
	@Override
	protected void onPause(){
		// onPause also runs when this screen is only covered, not just on exit. Because EditName
		// stays true, every later pause writes the current text again, including an empty name.
		if(EditName) {
			ContentValues row = new ContentValues();
			row.put("NClient", eClientToTel.getText().toString());
			sqdb.beginTransaction();
			sqdb.update("CLIENTS", row, "ID=?", new String[] {IDClient});
			sqdb.setTransactionSuccessful();
			sqdb.endTransaction();
		}
		super.onPause();
	}

// При возвращении сообщаем об этом в OnActivityResult
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The result is set before super handles the key, because the default back handling
		// finishes the activity and delivers whatever result is set at that moment. The home-up
		// path in onOptionsItemSelected sets no result.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent data = new Intent();
			data.putExtra("ID", IDClient);
			setResult(RESULT_OK, data);
		}    
		return super.onKeyDown(keyCode, event);
	}

// Класс для заполнения ListView телефонными номерами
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
		/**
		 * Ignores position and reads whatever row Cur currently points at.
		 */
		public String getString(int position) {
			return Cur.getString(Cur.getColumnIndexOrThrow("Phone")); 
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = mLayoutInflater.inflate(R.layout.itemtel, null);
			}
// Ищем позицию в курсоре и устанавливаем номер телефона
			Cur.moveToPosition(position);
			TextView tTel = (TextView)view.findViewById(R.id.tvTel);
			tTel.setText(Cur.getString(Cur.getColumnIndexOrThrow("Phone")));
			tTel.setTextColor(getResources().getColor(R.color.Grey));

// Устанавливаем позицию для кнопки удаления телефона.
			ImageView iDelTel = (ImageView) view.findViewById(R.id.ivDelTel);
			// Recycled views get a fresh tag and listener on every call, so the stored position
			// always matches the row being shown.
			iDelTel.setTag(String.valueOf(position));
// По нажатии на кнопку вызываем диалог - удаление.
			iDelTel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					tekpos = Integer.parseInt(v.getTag().toString());
					Cur.moveToPosition(tekpos);
					ad = new AlertDialog.Builder(context);
					ad.setTitle("Удаление записи");
					ad.setIcon(getResources().getDrawable(R.drawable.delete));
					ad.setMessage("Удалить телефон: \""+ Cur.getString(Cur.getColumnIndexOrThrow("Phone")) +"\"?");
					ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Cur is repositioned because getView calls made while the dialog was
							// open may have moved it.
							Cur.moveToPosition(tekpos);
							sqdb.beginTransaction();
							// Deletes by phone text and client rather than by row ID, so every row
							// with the same number under this client goes together.
							sqdb.delete("PHONE", "Phone=? AND IDClient=?",
									new String[] {Cur.getString(Cur.getColumnIndexOrThrow("Phone")), IDClient});
							sqdb.setTransactionSuccessful();
							sqdb.endTransaction();
							UpdateTel();
		                	mAdapter.notifyDataSetChanged();
		                	}
		                });
					ad.setNegativeButton("Нет", null);
					AlertDialog dialog = ad.create();
					dialog.setOnShowListener(new DialogInterface.OnShowListener() {
						public void onShow(DialogInterface dialog) {
							// The dialog buttons exist only once it is shown, which is why they
							// are styled in the show listener.
							Button positiveButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
							positiveButton.setBackground(getResources().getDrawable(R.drawable.botton));
							positiveButton.setTextColor(context.getResources().getColor(R.color.Grey));
							positiveButton.setTypeface(Typeface.SANS_SERIF);
							positiveButton.invalidate();			
	
							Button negativeButton = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE);
							negativeButton.setBackground(getResources().getDrawable(R.drawable.botton));
							negativeButton.setTextColor(context.getResources().getColor(R.color.Grey));
							negativeButton.setTypeface(Typeface.SANS_SERIF);
							negativeButton.invalidate();	 
							}
						});
					dialog.show();
					dialog.getWindow().setBackgroundDrawableResource(R.drawable.edittext);
				}
			});
			return view;
		}
	}
}
