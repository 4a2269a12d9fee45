/*
 * Runs as a foreground Android service that arms a repeating one-minute wake-up alarm broadcasting
 * to GetUpdateServer, and listens for three app broadcasts: flat update times, log requests and
 * door-event notifications. Settings come from the default shared preferences and are re-read on
 * every change. Static fields hold the context, database handle, settings and alarm so that static
 * helpers can use them. Those helpers write per-device files named by IMEI (a command list and two
 * packed phone tables) and queue server requests through UpdateHTTP. onStart must run before any
 * static helper, because it sets mContext and sqdb.
 */
package ru.torbevan.manageflats;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

@SuppressLint("NewApi")
public class manageflats extends Service implements SharedPreferences.OnSharedPreferenceChangeListener{
 
  static Context mContext;
  static AlarmManager am;
  static PendingIntent pi;
  /**
   * Integer message codes; of these, only LASTUPD is sent here, as the KEY extra of a FLATS
   * broadcast after a flat's update time is stored.
   */
  static final int FLAT=0;
  static final int TSK=1;
  static final int PHN=2;
  static final int PHK=3;
  static final int UPD=4;
  static final int LASTUPD=5;
  static UpdateHTTP UHTTP; 
  public static DB sqh;
  public static SQLiteDatabase sqdb;
  
  static String UserName="";
  static String UserPass="";
  static boolean SPhoneOFF=false;
  static String TimeGetCommand="30";
  static String SPH="";
  public static String srv="http://server.example/s/upload.php";
  public  SharedPreferences prefs;

  Notification N;
  NotificationManager NM;
  
  /**
   * FLATS names both the flats table and a broadcast action; TIMUPD, GETLOG and SENDNOTIFI are the
   * actions that the three receivers in onStart filter on.
   */
  static String FLATS="FLATS";
  static String TIMUPD="TIMUPD";
  static String GETLOG="GETLOG";
  static String SENDNOTIFI="SENDNOTIFI";
  static boolean RezSend=false;
  
  BroadcastReceiver BR;   
  BroadcastReceiver BR1;   
  BroadcastReceiver BR2;   
     
  
 
  /**
   * Expects "year.month.day hour:minute:second", split first on the space, then on dots and
   * colons; a missing part throws ArrayIndexOutOfBoundsException and a non-number throws
   * NumberFormatException. The deprecated Date setters work in the local time zone, so the year is
   * stored minus 1900 and the month minus 1 (zero-based).
   */
  static Date GetDataFromString(String strD)
  {
    String[] DT=strD.split(" ");
    String[] D=DT[0].split("\\.");
    String[] T=DT[1].split(":");
    Date Rez=new Date();
    Rez.setYear(Integer.parseInt(D[0])-1900);
    Rez.setMonth(Integer.parseInt(D[1])-1);
    Rez.setDate(Integer.parseInt(D[2]));
    Rez.setHours(Integer.parseInt(T[0]));
    Rez.setMinutes(Integer.parseInt(T[1]));
    Rez.setSeconds(Integer.parseInt(T[2]));
    return Rez;
  }


  /**
   * Each preference falls back to the field's current value, so an absent key keeps what was
   * loaded before, or the initializer on first read.
   */
  private void GetSettings()
  {
    UserName=prefs.getString("spName",UserName);
    UserPass=prefs.getString("spPass",UserPass);
    SPhoneOFF=prefs.getBoolean("spSPhonessOFF",SPhoneOFF);
    TimeGetCommand=prefs.getString("spTimeGetCommand",TimeGetCommand);
    SPH=prefs.getString("spSysPhone",SPH);
    
  }
  
  public void onSharedPreferenceChanged(SharedPreferences ps,String s1) {
     GetSettings();
  }

  
  /**
   * An odd-length string gets a leading zero, then each two-character pair is parsed base 16 and
   * cast to a byte, keeping the low 8 bits; for example "1a2" becomes "01a2", giving bytes 0x01,
   * 0xA2. Non-hex characters throw NumberFormatException.
   */
  public static  byte[] hexToByteArray( String hex ) {
    if (hex.length() % 2 != 0 ) {
        hex = "0" + hex;
    }
    byte[] b = new byte[hex.length() / 2];
    for (int i = 0; i < b.length; i++) {
        int index = i * 2;
        int v = Integer.parseInt( hex.substring( index, index + 2), 16 );
        b[i] = (byte)v;
    }
    return b;
}
  
  /**
   * The cursor must already be positioned on a flats row that has the IMEI, GetLog, NumKeyb and
   * TimO columns; writes the file IMEI.tsk in getDir(), with one CRLF-terminated command per line.
   */
  public static void CreateTSK(Cursor C)
  {
    String IMEI=C.getString(C.getColumnIndex("IMEI"));
    File fileName=new File(getDir(),IMEI+".tsk");
    FileWriter f=null;
    try
    {
     f=new FileWriter(fileName);
      f.write("ao\r\n");
      f.write("UPK\r\n");
      f.write("EU\r\n");
      f.write("fwu\r\n");
      f.write("OPN\r\n");
      f.write("NP\r\n");
      f.write("GC30\r\n");
      f.write("PIN\r\n");
      // Optional commands depend on the row's flags; TimO is appended to "TO" only when it is
      // positive.
      if(C.getInt(C.getColumnIndex("GetLog"))==1) f.write("SK\r\n");
      if(C.getInt(C.getColumnIndex("NumKeyb"))==1) f.write("NK\r\n");
      if(C.getInt(C.getColumnIndex("TimO"))>0) f.write("TO"+C.getString(C.getColumnIndex("TimO"))+"\r\n");
      // The system phone line is written only when the trimmed SPH setting has exactly ten
      // characters.
      if(SPH.trim().length()==10)    
      f.write("SPH"+SPH.trim()+"\r\n");
      f.flush();
      f.close();
    }
    catch (Exception e)
    {
      Log.e("ERROR FILE",e.getMessage());
      try{if(f!=null) f.close();}
      catch(IOException e1){}
    }
    
  }

  /**
   * Builds two files from the client's numbers in PHONE. Each file starts with a '#' byte,
   * followed by three bytes per number, and the system number SPH is skipped. A number must be all
   * digits and at least five characters long, or parsing and substring throw; only IOExceptions
   * are caught, but finally still closes the streams.
   */
  public static void CreatePHNPHK(Cursor C)
  {
    FileOutputStream fOutN=null;
    FileOutputStream fOutK=null;
    String IMEI=C.getString(C.getColumnIndex("IMEI"));
    Cursor CurPHN=sqdb.query("PHONE",new String[]  {"Phone"}, "IDClient=?",new String[] {String.valueOf(C.getString(C.getColumnIndexOrThrow("IDClient")))},null, null, null);
    File fileNameN=new File(getDir(),IMEI+".phn");
    File fileNameK=new File(getDir(),IMEI+".phk");
    
    try{
      fOutN=new FileOutputStream(fileNameN);
      fOutK=new FileOutputStream(fileNameK);
      fOutN.write('#');
      fOutK.write('#');
      for(int i=0; i<CurPHN.getCount();i++)
      {
        CurPHN.moveToPosition(i);
        if(!SPH.equals(CurPHN.getString(0)))
        {
          // .phn takes the last six hex digits of the whole number, i.e. its low 24 bits. .phk
          // takes the last five decimal digits, zero-padded to six hex digits; for example
          // ...12345 gives 12345 = 0x3039, then "003039", giving bytes 00 30 39.
          Long Pn=Long.parseLong(CurPHN.getString(0));
          Long Pk=Long.parseLong(CurPHN.getString(0).substring(CurPHN.getString(0).length()-5));
          String sPn=Long.toHexString(Pn);
          String sPk=Long.toHexString(Pk);
          for(int j=sPk.length();j<6;j++) sPk="0"+sPk;
          Log.e("SPK",sPk);
          fOutN.write(hexToByteArray(sPn.substring(sPn.length()-6)),0,3);
          fOutK.write(hexToByteArray(sPk),0,3);
        }
      }
      // Numbers from the shared SPHONE table are appended when SPhoneOFF is false, and also when
      // the client has no numbers of its own.
      if((!SPhoneOFF)||(CurPHN.getCount()==0))
      {
        // The first cursor is closed before the variable is reused, so the finally block closes
        // whichever cursor CurPHN holds at that point.
        CurPHN.close();
        CurPHN=sqdb.query("SPHONE",new String[]  {"Phone"}, null,null,null, null, null);
        for(int i=0; i<CurPHN.getCount();i++)
        {
          CurPHN.moveToPosition(i);
          if(!SPH.equals(CurPHN.getString(0)))
          {
            Long Pn=Long.parseLong(CurPHN.getString(0));
            Long Pk=Long.parseLong(CurPHN.getString(0).substring(CurPHN.getString(0).length()-5));
            String sPn=Long.toHexString(Pn);
            String sPk=Long.toHexString(Pk);
            for(int j=sPk.length();j<6;j++) sPk="0"+sPk;
            Log.e("SPK",sPk);
            fOutN.write(hexToByteArray(sPn.substring(sPn.length()-6)),0,3);
            fOutK.write(hexToByteArray(sPk),0,3);
          }
        }
        
      }
      
      fOutN.flush();
      fOutN.close();
      fOutK.flush();
      fOutK.close();
    }
    catch (FileNotFoundException e)
    {
      e.printStackTrace();
    }
    catch(IOException e)
    {
      e.printStackTrace();
      
    }
    finally
    {
      try{if(fOutN!=null) fOutN.close(); if(fOutK!=null) fOutK.close();}
      catch(IOException e){}
      CurPHN.close();
    }
    
  }

  /**
   * Returns the "Souz" folder under the public Documents directory, creating it when needed; a
   * failed mkdirs is only logged and the path is returned anyway.
   */
  public static File getDir(){
    File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_DOCUMENTS ), "Souz");
    // Create the storage directory if it does not exist
    if (! mediaStorageDir.exists()){
        if (! mediaStorageDir.mkdirs()){
            Log.d("MyCameraApp", "failed to create directory");
            
        }
    }
    return mediaStorageDir;
  }

  /**
   * Builds the query string "?uname=...&upass=..." and puts "!" in place of an empty name or
   * password.
   */
  static String GetStringAuth()
  {
    String Rez="?uname=";
    if(UserName.equals("")) Rez+="!";
    else Rez+=UserName; 
    Rez+="&upass=";
    if(UserPass.equals("")) Rez+="!";
    else Rez+=UserPass;
    return Rez;
  }
  
 /**
  * Order matters: settings first, then the context and database used by the static helpers, then
  * the alarm and receivers, and last the foreground notification.
  */
 @Override
    public void onStart(Intent intent, int startId) 
    { 
        prefs=PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        prefs.registerOnSharedPreferenceChangeListener(this);
      GetSettings();
      
      mContext=getApplication();
      sqh=new DB(mContext);
       sqdb=sqh.getReadableDatabase();
      am=(AlarmManager)getApplicationContext().getSystemService(Context.ALARM_SERVICE);
      Intent i=new Intent(getApplicationContext(), GetUpdateServer.class);
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent on every onStart, so
      // the cancel below removes the earlier alarm before it is re-armed.
      pi=PendingIntent.getBroadcast(getApplicationContext(), 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
            try{am.cancel(pi);}
            catch(Exception e){};
            // Fires almost at once, then every 60000 ms (one minute), waking the device if needed.
            am.setRepeating(AlarmManager.RTC_WAKEUP,System.currentTimeMillis()+1,60000,pi); 
     // слушатель сообщений об обновлении квартиры
      if(BR!=null){unregisterReceiver(BR); unregisterReceiver(BR1); unregisterReceiver(BR2);}
     
      // Handles TIMUPD broadcasts that carry TIME and IMEI extras.
      BR = new BroadcastReceiver()
      {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
          String Time=intent.getStringExtra("TIME");
          String IMEI=intent.getStringExtra("IMEI");
          Date D=GetDataFromString(Time);
          Calendar calendar=Calendar.getInstance();
          calendar.setTime(D);
          // The parsed time is local wall-clock; adding the negated offset (getTimezoneOffset
          // returns -180 in UTC+3, so +180 minutes) reads the string as UTC.
          calendar.add(Calendar.MINUTE,-D.getTimezoneOffset());
          D=calendar.getTime();
          Log.e("DATETIME",D.toString());
          Cursor C=sqdb.query(FLATS, new String[] {"*"}, "IMEI=?",new String[] {String.valueOf(IMEI)}, null,null, null);
          if(C.getCount()!=0){
            C.moveToFirst();
            // Stored only when the reported time is later than the flat's StartUpd; it clears the
            // Upd flag that GetUpdateTime polls and saves TimUpd in milliseconds.
            if(C.getLong(C.getColumnIndexOrThrow("StartUpd"))<D.getTime())
            {
              ContentValues row=new ContentValues();
              row.put("Upd",0);
              row.put("TimUpd", D.getTime());
              sqdb.beginTransaction();
              sqdb.update(FLATS, row, "ID=\""+C.getInt(C.getColumnIndexOrThrow("ID"))+"\"", null);
              sqdb.setTransactionSuccessful();
              sqdb.endTransaction();
              String nFlat=C.getString(C.getColumnIndexOrThrow("Adress"));
              // An empty or null address falls back to the IMEI as the notification label.
              if((nFlat==null)||(nFlat.equals(""))) nFlat=C.getString(C.getColumnIndexOrThrow("IMEI"));
              Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

              N=new Notification.Builder(getApplicationContext())
              .setTicker(nFlat)
              .setContentTitle(nFlat)
              .setContentText("Обновлено: "+DateFormat.format("dd-MM-yyyy hh:mm:ss a", D))
              .setSmallIcon(R.drawable.ic_launcher)
              .setSound(soundUri)
              .build();
              // Uses the flat's row ID plus one as the notification id, so a newer update for the
              // same flat replaces the older notice.
              NM.notify(C.getInt(C.getColumnIndexOrThrow("ID"))+1, N);
              // Tells listeners of the FLATS action that a last-update time changed.
              Intent I=new Intent(FLATS);
              I.putExtra("KEY",LASTUPD);
              sendBroadcast(I);
            }
          }
          C.close();
        }
      };
      registerReceiver(BR, new IntentFilter(TIMUPD)); 
      
      BR1 = new BroadcastReceiver()
      {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
          GetLog();
        }
      };
      registerReceiver(BR1, new IntentFilter(GETLOG));
     
      // Handles SENDNOTIFI door events: TIME arrives in seconds and is scaled to milliseconds, and
      // OPEN chooses the icon.
      BR2 = new BroadcastReceiver()
      {
        @Override
        public void onReceive(Context context, Intent intent) 
        {
          String flat=intent.getExtras().getString("FLAT");
          String phone=intent.getExtras().getString("PHONE");
          long time=intent.getExtras().getLong("TIME")*1000L;
          Log.e("TIME",String.valueOf(time));
          boolean open=intent.getExtras().getBoolean("OPEN");
          int id=intent.getExtras().getInt("ID");
          Log.e("IDIDIDID",String.valueOf(id));
          Intent I = new Intent(getApplicationContext(), LogsActivity.class);
          I.putExtra("IDFLAT", String.valueOf(id));
          // Using the ID extra as the request code gives each ID its own PendingIntent, opening
          // LogsActivity with IDFLAT.
          PendingIntent piLog = PendingIntent.getActivity(getApplicationContext(), id, I, PendingIntent.FLAG_UPDATE_CURRENT);
          Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
          Date D=new Date(time);
          N=new Notification.Builder(getApplicationContext())
          .setTicker(getString(R.string.app_name))
          .setContentTitle(flat)
          .setContentText("+7"+phone+" - "+DateFormat.format("dd-MM-yyyy kk:mm:ss", D))
          .setSmallIcon(open?R.drawable.ic_open:R.drawable.lock)
          .setContentIntent(piLog)
          .setAutoCancel(true)
          .setSound(soundUri)
          .build();
          NM.notify(id+1, N);

        }
      };
      registerReceiver(BR2, new IntentFilter(SENDNOTIFI)); 
     
    
      //НАстечиваем панельку
      
      
 
        Intent ManFl = new Intent(getApplicationContext(), Run.class);
        // Opens Run in a fresh task when the permanent notification is tapped.
        ManFl.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |Intent.FLAG_ACTIVITY_CLEAR_TASK |Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pManFl=PendingIntent.getActivity( this,0, ManFl, 0);
        String Ver="";
        try {
          // The version shown in the notification stays empty if the package lookup fails.
          Ver=getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
          e.printStackTrace();
        }  
      // NM is assigned here, after the receivers are registered; the receivers use it only when
      // they are called later.
      NM=(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
      N=new Notification.Builder(getApplicationContext())
        .setTicker(getString(R.string.app_name))
        .setContentTitle(getString(R.string.app_name))
        .setContentText("ООО \"Пример\"" +" Ver.:"+Ver)
        .setSmallIcon(R.drawable.home)
        .setContentIntent(pManFl)
        .build();
      // FLAG_NO_CLEAR keeps the notification from being swiped away while the service runs in the
      // foreground with id 1.
      N.flags=Notification.FLAG_NO_CLEAR;
      startForeground(1, N);
    }
 
    @Override
    public IBinder onBind(Intent intent) 
    {
        // The service is only started, never bound.
        return null;
    }
 
    /**
     * Cancels the alarm and unregisters all three receivers that onStart registered.
     */
    @Override
    public void onDestroy() 
    {
        super.onDestroy(); 
      try{
        am.cancel(pi);
      }
      catch (Exception e){};
      unregisterReceiver(BR);
      unregisterReceiver(BR1);
      unregisterReceiver(BR2);

    }
    
    /**
     * Asks the server for logs newer than the newest DataT in LOGS; on an empty table MAX returns
     * null, so the parameter becomes "logtime=0" while the fourth element stays null.
     */
    static void GetLog()
    {
      Cursor Cur=sqdb.rawQuery("SELECT MAX(DataT) FROM LOGS;",null);
      Cur.moveToFirst();
      String[] comm2={GetStringAuth(),"getlog","logtime="+ (Cur.getString(0)==null?"0":Cur.getString(0)),Cur.getString(0)};
      Cur.close();
      SendToHTTP(comm2); 
    }
    
    /**
     * Sends one getfiletime request per flat whose Upd flag is 1, asking about IMEI.err. Sleeping
     * one second between requests blocks the calling thread; an interruption is only logged and
     * the loop goes on.
     */
    static void GetUpdateTime()
    {
      Cursor Cur=sqdb.query(FLATS,new String[]{"IMEI"},"Upd=1",null,null,null,null);
      if(Cur.getCount()!=0)
      {
        for(int i=0;i<Cur.getCount();i++)
        {
          Cur.moveToPosition(i);
          Log.e("START",Cur.getString(0));
          String[] comm2={GetStringAuth(),"getfiletime","getfiletime="+Cur.getString(0)+".err",Cur.getString(0)};
          SendToHTTP(comm2);
          try {
            Thread.sleep(1000);
          } catch (InterruptedException e1) {
            e1.printStackTrace();
          }
        }
      }
      Cur.close();
    }
    
    /**
     * Creates a new UpdateHTTP for each call, because an AsyncTask runs only once; SERIAL_EXECUTOR
     * runs queued requests one after another in submission order. Needs mContext from onStart.
     */
    static void SendToHTTP(String[] Command)
    {
      UHTTP=new UpdateHTTP(mContext);
      try {
         UHTTP.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR,Command);
      } catch (Exception e) {
         Log.e("ERROR AssincTask", e.getMessage());
       }
    }
    
    /**
     * After the app's task is swiped away, scans up to 200 running services for the package's
     * process name and restarts this service if none is found.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        ActivityManager actMngr = (ActivityManager)this.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> rs = actMngr.getRunningServices(200);
        boolean run=false;
        for(int i=0;i<rs.size();i++){
            ActivityManager.RunningServiceInfo rsi=rs.get(i);
           
            if(rsi.process.equals("ru.torbevan.manageflats")) run=true;
            
        }
        if(!run)
        {
          Intent intent = new Intent(this, manageflats.class);
          startService(intent);
        }
          
        
    }
}
