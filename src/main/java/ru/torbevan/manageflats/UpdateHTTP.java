/*
 * Runs one server command as an AsyncTask. doInBackground builds the URL and, for sendfile, posts
 * the file. It reads the reply and returns only the data lines, or null on any failure.
 * onPostExecute runs on the main thread and uses the same Command to decide which follow-up to
 * take: a FLATS broadcast with a KEY, a SENDNOTIFI or TIMUPD broadcast, new database rows, or a
 * toast.
 */
package ru.torbevan.manageflats;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Sends one command to manageflats.srv and acts on the answer. The request is
 * srv + Command[0] + "&cmd=" + Command[1], then Command[2] when it is "key=value" already, or as
 * file= (sendfile, whose bytes are posted) or imei= (open, upd). The answer's first line is "OK"
 * on success; the lines after it are "IMEI;DataT;Phone;Good" for getlog, the time
 * "yyyy.MM.dd HH:mm:ss" in UTC for getfiletime and "IMEI;NumTel" for getflats.
 */
public class UpdateHTTP extends AsyncTask<String, Void, List<String>> {
	/**
	 * Used only in onPostExecute, to send broadcasts and show toasts.
	 */
	Context mContext;
	/**
	 * Set in doInBackground and read in onPostExecute, which runs only after doInBackground has
	 * returned.
	 */
	String[] Command;

	public UpdateHTTP(Context context) {
		mContext = context;
	}

	@Override
	protected List<String> doInBackground(String... params) {
		Command = params;
		String Url = manageflats.srv + Command[0] + "&cmd=" + Command[1];
		// With three parts or more, a bare value gets a parameter name. For example, {auth,
		// "open", "861"} gives srv + auth + "&cmd=open&imei=861", while "a=b" is appended as it
		// is.
		if (Command.length > 2)
			Url += "&" + (Command[2].contains("=") ? "" : Command[1].equals("sendfile") ? "file=" : "imei=") + Command[2];
		try {
			HttpURLConnection con = (HttpURLConnection) new URL(Url).openConnection();
			// setDoOutput makes this a request with a body. The file is looked up by the name in
			// Command[2] inside manageflats.getDir().
			if (Command[1].equals("sendfile")) {
				con.setDoOutput(true);
				FileInputStream in = new FileInputStream(new File(manageflats.getDir(), Command[2]));
				OutputStream out = con.getOutputStream();
				byte[] buf = new byte[4096];
				// Copies the file in blocks of up to 4096 bytes until read returns -1.
				for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
				in.close();
				out.close();
			}
			// This call sends the request, after the body has been written for sendfile. Any
			// status other than 200 counts as a failure.
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			BufferedReader r = new BufferedReader(new InputStreamReader(con.getInputStream(), "UTF-8"));
			List<String> Rez = new ArrayList<String>();
			for (String s; (s = r.readLine()) != null;) Rez.add(s);
			r.close();
			// isEmpty is checked first so that remove(0) cannot fail. For example, a reply of "OK"
			// then "861;..." leaves only the "861;..." line, and an empty reply or a first line
			// other than "OK" gives null.
			if (Rez.isEmpty() || !Rez.remove(0).equals("OK")) return null;
			return Rez;
		} catch (Exception e) {
			Log.e("ERROR HTTP", String.valueOf(e.getMessage()));
			return null;
		}
	}

	@Override
	protected void onPostExecute(List<String> Rez) {
		// Used by the sendfile, upd and getflats cases, which tell the service what happened
		// through the KEY extra.
		Intent I = new Intent(manageflats.FLATS);
		switch (Command[1]) {
		case "sendfile":
			// A failed upload still hands on to the next file; MainActivity reports RezSend after PHK.
			if (Rez == null) manageflats.RezSend = false;
			// Command[3] names the stage: "TSK" maps to TSK, "PHN" to PHN, and any other value to
			// PHK.
			I.putExtra("KEY", Command[3].equals("TSK") ? manageflats.TSK : Command[3].equals("PHN") ? manageflats.PHN : manageflats.PHK);
			mContext.sendBroadcast(I);
			break;
		case "upd":
			// upd sends the UPD key only when the server confirmed the command.
			if (Rez == null) break;
			I.putExtra("KEY", manageflats.UPD);
			mContext.sendBroadcast(I);
			break;
		case "open":
			// The toast is shown on success and on failure alike.
			Toast.makeText(mContext, Rez == null ? "Что-то пошло не так!!!" : "Команда открытия отправлена!", Toast.LENGTH_SHORT).show();
			break;
		case "getlog":
			if (Rez == null) break;
			for (String s : Rez) {
				// Each line is IMEI;DataT;Phone;Good. A line whose IMEI is not in FLATS is
				// skipped. For example, "862;200;9123456789;0" stores a LOGS row for flat 862 and
				// sends a notification with OPEN false.
				String[] L = s.split(";");
				Cursor C = manageflats.sqdb.query(manageflats.FLATS, new String[] {"ID", "IMEI", "Adress"}, "IMEI=?", new String[] {L[0]}, null, null, null);
				if (!C.moveToFirst()) continue;
				ContentValues row = new ContentValues();
				row.put("IDFlat", C.getInt(0));
				row.put("DataT", Long.parseLong(L[1]));
				row.put("Phone", L[2]);
				row.put("Good", Integer.parseInt(L[3]));
				manageflats.sqdb.insert("LOGS", null, row);
				String nFlat = C.getString(2);
				Intent N = new Intent(manageflats.SENDNOTIFI);
				// The flat is named by its address, or by its IMEI when the address is empty.
				N.putExtra("FLAT", (nFlat == null || nFlat.equals("")) ? C.getString(1) : nFlat);
				N.putExtra("PHONE", L[2]);
				N.putExtra("TIME", Long.parseLong(L[1]));
				// Any Good value other than "0" counts as an open.
				N.putExtra("OPEN", !L[3].equals("0"));
				N.putExtra("ID", C.getInt(0));
				mContext.sendBroadcast(N);
			}
			break;
		case "getfiletime":
			// Needs a non-empty first data line. Command[3] carries the IMEI to pass on with the
			// time.
			if (Rez == null || Rez.isEmpty() || Rez.get(0).equals("")) break;
			Intent T = new Intent(manageflats.TIMUPD);
			T.putExtra("TIME", Rez.get(0));
			T.putExtra("IMEI", Command[3]);
			mContext.sendBroadcast(T);
			break;
		case "getflats":
			if (Rez == null) break;
			for (String s : Rez) {
				// The -1 keeps a trailing empty field, so "444;" gives {"444", ""}.
				// "333;9123456789" sets NumTel and marks NumTelSrv as 1.
				String[] F = s.split(";", -1);
				// A flat whose IMEI is already stored is left unchanged, so repeated refreshes
				// only add new flats.
				if (manageflats.sqdb.query(manageflats.FLATS, new String[] {"ID"}, "IMEI=?", new String[] {F[0]}, null, null, null).getCount() > 0) continue;
				ContentValues row = new ContentValues();
				row.put("IMEI", F[0]);
				if (F.length > 1 && !F[1].equals("")) {
					row.put("NumTel", F[1]);
					row.put("NumTelSrv", 1);
				}
				manageflats.sqdb.insert(manageflats.FLATS, null, row);
			}
			// Sent even when every line was skipped, so Run re-reads its list after every
			// successful getflats.
			I.putExtra("KEY", manageflats.FLAT);
			mContext.sendBroadcast(I);
			break;
		}
	}
}
