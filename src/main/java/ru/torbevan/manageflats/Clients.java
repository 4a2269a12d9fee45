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

/**
 * Lists the CLIENTS table filtered by the search line, and lets the user add, delete or pick a
 * client. Picking returns RESULT_OK with the client's ID as an int extra "ID".
 */
@SuppressLint("NewApi")
public class Clients extends Activity {
	Context 			context;
	AlertDialog.Builder ad;

	ListView			lClients;
	myAdapter			mAdapter;
	EditText			eSearchClients;
	EditText			eClient;
	LinearLayout		lAddClient;

	/**
	 * Holds the row position chosen by a long press, because the dialog's "Да" handler runs later
	 * and must move the cursor back to that row.
	 */
	int 				tekpos;
	SQLiteDatabase		sqdb;
	/**
	 * Every query replaces this cursor, and the adapter reads and moves it. After each
	 * UpdateClients the adapter must be notified.
	 */
	Cursor				Cur;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_clients);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeAsUpIndicator(R.drawable.prev);
// Запрещаем вращение экрана :-)
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
// Блок основных параметров запуска активити
		context								= this;
		DB sqh 								= new DB(getApplicationContext());
		sqdb 								= sqh.getWritableDatabase();
// Строка поиска клиента
		eSearchClients						= (EditText)findViewById(R.id.tvSearchClients);
		// Every keystroke re-runs the query. notifyDataSetChanged is needed because Cur is
		// replaced, not requeried.
		eSearchClients.addTextChangedListener(new TextWatcher() { 
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				UpdateClients();
				mAdapter.notifyDataSetChanged();
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void afterTextChanged(Editable s) {} 
		});
// Строка добавления нового клиента
		eClient								= (EditText)findViewById(R.id.etClient);
// Заполняем курсор данными из таблицы
		UpdateClients(); 	
// Выводим клиентов в ListView через myAdapter
		lClients							= (ListView)findViewById(R.id.lvClients);
		lClients.setFocusableInTouchMode(true);  
		lClients.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Cur must already hold a query result here, because the adapter's getCount reads it as
		// soon as the list is attached.
		mAdapter							= new myAdapter(getApplicationContext());
		lClients.setAdapter(mAdapter);  
// Кнопка "добавление нового клиента"
		ImageView iAddClient				= (ImageView)findViewById(R.id.ivAddClients);
// Строка добавления нового клиента
		lAddClient							= (LinearLayout) findViewById(R.id.llAddClient);
// Реакция на нажатие кнопки "добавление нового клиента"
		iAddClient.setOnClickListener(new View.OnClickListener () {
			public void onClick(View v) {
// Если кнопки не видно, делаем ее видимой и ставим курсор в строку ввода клиента
				if(lAddClient.getVisibility() == View.GONE) {
					lAddClient.setVisibility(View.VISIBLE);
					eClient.requestFocus();
				}
				else {
// Если она видима, чистим поле ввода и прячем ее обратно
					eClient.setText("");
					lAddClient.setVisibility(View.GONE);		
				}
			}
		});
// Кнопка сохранения нового клиента
		ImageView iSaveClient				= (ImageView)findViewById(R.id.ivSaveClient);
		iSaveClient.setOnClickListener(new View.OnClickListener () {
			public void onClick(View v) {
				// Names are trimmed before the duplicate check and the insert, so " Ann" and "Ann"
				// count as the same client.
				String NClient = eClient.getText().toString().trim();
				if(NClient.isEmpty()) return;
// Проверяем: если клиента с таким именем нет, записываем его в базу.
				Cursor C = sqdb.query("CLIENTS", new String[] {"*"}, "NClient=?", new String[] {NClient}, null, null, null);
				// Inserts only when no row has exactly this name. Otherwise it falls through to
				// the toast.
				if(C.getCount() <= 0) {
					C.close();
					ContentValues row = new ContentValues();
					row.put("NClient", NClient);
					sqdb.beginTransaction();
					// insert returns the rowid, which need not be the ID column, so the ID is read
					// back by rowid below.
					long id = sqdb.insert("CLIENTS", null, row);
					sqdb.setTransactionSuccessful();
					sqdb.endTransaction();
// Переводим строку ввода в исходное состояние: делаем строку невидимой, очищаем поле ввода
					eClient.setText("");
					lAddClient.setVisibility(View.GONE);
// Обновляем курсор и вывод в ListView
					UpdateClients();
					mAdapter.notifyDataSetChanged();
// После обновления списка, сдвигаем ListView до первой встреченной записи, у которой ID совпадает с ID только-что созданного клиента.
					String sql = "SELECT ID FROM CLIENTS WHERE rowid=" + id;
					C = sqdb.rawQuery(sql, null);
					C.moveToFirst();
					int ID = C.getInt(0);
					C.close();
					// The list is sorted by name, so the new client's position is found by
					// scanning for its ID. If no row matches, for example when the search filter
					// hides the new name, the cursor stays on the last row and the list scrolls
					// there.
					for(int i = 0; i < Cur.getCount(); i++) {
						Cur.moveToPosition(i);
						// Column 0 of "SELECT *" is taken as ID. This holds only while ID is the
						// table's first column.
						if(Cur.getInt(0) == ID)
							break;
					}
					lClients.smoothScrollToPosition(Cur.getPosition());
					// Returning here skips the duplicate-name toast below.
					return;
				}
// Если клиент с таким именем уже существует, выводим сообщение.
				C.close();
				Toast.makeText(getApplicationContext(), "Клиент с таким именем уже существует!", Toast.LENGTH_SHORT).show();
			}
		});
// Кнопка "добавление нового контакта из телефонной книги"
		ImageView iAddContact				= (ImageView)findViewById(R.id.ivAddContact);
		iAddContact.setOnClickListener(new View.OnClickListener () {
			public void onClick(View v) {
				Intent AddContact = new Intent(getApplicationContext(), PhoneBook.class);
				// Request code 2 is shared with the phone editor, so onActivityResult handles both
				// returns the same way.
				startActivityForResult(AddContact, 2);
			}
		});	
	}

// Закрыть активити
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:{
				// With no declared parent, Up behaves like Back.
				if(getParentActivityIntent() == null)
			    	onBackPressed();
				else
			    	NavUtils.navigateUpFromSameTask(this);
			    return true;
				}
			default:{
				return super.onOptionsItemSelected(item);
				}
		}
	}

// Функция обновления списка с учетом фильтра, заданного в строке поиска
	private void UpdateClients() {
		String Like = null;
		String[] LikeArgs = null;
		// An empty search line means no WHERE clause, so all clients are shown.
		if(eSearchClients.getText().toString().length() > 0) {
			Like = "NClient LIKE ? COLLATE NOCASE";
			// The typed text is wrapped in % for a substring match. Any % or _ the user types also
			// acts as a wildcard.
			LikeArgs = new String[] {"%" + eSearchClients.getText().toString() + "%"};
		}
		// Ordered by name, so positions shift after every insert or rename.
		if(Cur != null) Cur.close();
		Cur = sqdb.query("CLIENTS", new String[] {"*"}, Like, LikeArgs, null, null, "NClient", null);
	}

// Обработка возврата из другой Activity	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("requestCode", " - " + requestCode);
		Log.e("resultCode", " - " + resultCode);
		// Code 2 comes from both PhoneBook and ClientsTel. ClientsTel sets RESULT_OK only when
		// left with the Back key.
		if(requestCode == 2) {
			if(resultCode == RESULT_OK) {
// Если была строка добавления клиента, переводим ее в исходное состояние
				if(lAddClient.getVisibility() == View.VISIBLE) {
					eClient.setText("");
					lAddClient.setVisibility(View.GONE);
				}		
// Обновляем курсор и вывод в ListView
				UpdateClients();
				mAdapter.notifyDataSetChanged();
// После обновления списка, сдвигаем ListView до первой встреченной записи, у которой ID совпадает с возвращенным ID клиента.
				String ID = data.getStringExtra("ID");
				if(ID != null) {
					for(int i = 0; i < Cur.getCount(); i++) {
						Cur.moveToPosition(i);
						if(ID.equals(Cur.getString(0)))
							break;
					}
					lClients.smoothScrollToPosition(Cur.getPosition());
				}
			}
		}
	}

// Класс для заполнения ListView именами клиентов
	public class myAdapter extends BaseAdapter {

		private LayoutInflater mLayoutInflater;
		public myAdapter(Context ctx) {
			mLayoutInflater = LayoutInflater.from(ctx);
		}
		@Override
		public int getCount() {
			// The count follows Cur, so swapping Cur without notifying leaves the list out of
			// step.
			return Cur.getCount();
		}
		@Override
		public Object getItem(int position) {
			// Item and item ID are the list position, not the database ID.
			return position;
		}
		@Override
		public long getItemId(int position) {
			return position;
		}
		public String getString(int position) {
			return Cur.getString(Cur.getColumnIndexOrThrow("IMEI")); 
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = mLayoutInflater.inflate(R.layout.itemclients, null);
			}
// Ищем позицию в курсоре и устанавливаем имя клиента
			Cur.moveToPosition(position);
			TextView tvClients = (TextView) view.findViewById(R.id.tvClients);
			tvClients.setCompoundDrawablesWithIntrinsicBounds(R.drawable.minion_sky,0,0,0);
			tvClients.setText(Cur.getString(Cur.getColumnIndexOrThrow("NClient")));
// Устанавливаем позицию для строки клиента и его имени.
			LinearLayout LL = (LinearLayout) view.findViewById(R.id.llItemClients);
			LL.setFocusableInTouchMode(true);  
			// Row views are recycled, so the position tag is rewritten on each bind and read back
			// by the listeners.
			tvClients.setTag(String.valueOf(position));
// По долгому нажатию на имени клиента вызываем диалог - удаление.
			tvClients.setOnLongClickListener(new View.OnLongClickListener() {
				public boolean onLongClick(View v) {
					tekpos = Integer.parseInt(v.getTag().toString());
					Cur.moveToPosition(tekpos);
					ad = new AlertDialog.Builder(context);
					ad.setTitle("Удаление записи");
					ad.setIcon(getResources().getDrawable(R.drawable.delete));
					ad.setMessage("Удалить контакт: \""+ Cur.getString(Cur.getColumnIndexOrThrow("NClient")) +"\"?");
					ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Repositions because redrawing the list may have moved Cur while the
							// dialog was open.
							Cur.moveToPosition(tekpos);
							String ID = Cur.getString(Cur.getColumnIndexOrThrow("ID"));
							sqdb.beginTransaction();
							// The client's phones are deleted first in the same transaction, so no
							// PHONE row is left pointing at a removed client.
							sqdb.delete("PHONE", "IDClient=" + ID, null);
							sqdb.delete("CLIENTS", "ID=" + ID, null);
							sqdb.setTransactionSuccessful();
							sqdb.endTransaction();
							UpdateClients();
		                	mAdapter.notifyDataSetChanged();
		                	}
		                });
					ad.setNegativeButton("Нет", null);
					AlertDialog dialog = ad.create();
					// Dialog buttons exist only once the dialog is shown, so their styling is
					// applied here.
					dialog.setOnShowListener(new DialogInterface.OnShowListener() {
						public void onShow(DialogInterface dialog) {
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

					// Returning true consumes the long press, so on release the click listener
					// does not also pick the client and close the screen.
					return true;
					}
				});
// Устанавливаем выход из Clients при нажатии на имени клиента
			tvClients.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int pos = Integer.parseInt(v.getTag().toString());
					lClients.setSelection(pos);
					Cur.moveToPosition(pos);
					Intent I = new Intent();
					// ID is sent as an int here, while the edit button below sends it to
					// ClientsTel as a String.
					I.putExtra("ID", Cur.getInt(Cur.getColumnIndexOrThrow("ID")));
					Log.e("IDCLIENT", "ID = " + Cur.getString(Cur.getColumnIndexOrThrow("ID")));
					setResult(RESULT_OK, I);
					finish();
				}
			});	
// Ищем позицию для кнопки редактирования
			ImageView iClientsEd = (ImageView)view.findViewById(R.id.ivUserEdit);
			iClientsEd.setTag(String.valueOf(position));
// Переходим к редактированию телефонных номеров по нажатию на кнопку редактирования
			iClientsEd.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					int pos = Integer.parseInt(v.getTag().toString());
					Cur.moveToPosition(pos);
					Intent I = new Intent(getApplicationContext(), ClientsTel.class);
					I.putExtra("ID", Cur.getString(Cur.getColumnIndexOrThrow("ID")));
					startActivityForResult(I, 2);
				}
			});

			// Rows alternate colours by position parity. Even rows, starting with 0, get a Khaki
			// background.
			if(position % 2 == 0) {
				LL.setBackgroundColor(getResources().getColor(R.color.Khaki));
				tvClients.setTextColor(getResources().getColor(R.color.Grey));
			}
			else {
				LL.setBackgroundColor(getResources().getColor(R.color.Grey));
				tvClients.setTextColor(getResources().getColor(R.color.Khaki));
			}
			return view;
		}
	}
}
