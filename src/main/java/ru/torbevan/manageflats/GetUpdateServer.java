/*
 * On any broadcast it receives, calls manageflats.GetLog, waits one second, then calls
 * manageflats.GetUpdateTime.
 */
package ru.torbevan.manageflats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GetUpdateServer extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
				Log.e("START", "OK");
				manageflats.GetLog();
				try {
					// If the sleep is interrupted, only the stack trace is printed and
					// GetUpdateTime still runs.
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				manageflats.GetUpdateTime();
	}
	
	
}
