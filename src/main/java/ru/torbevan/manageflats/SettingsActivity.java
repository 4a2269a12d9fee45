package ru.torbevan.manageflats;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Shows R.xml.settings; the running service reads each change through its preference listener.
 */
public class SettingsActivity extends PreferenceActivity {
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
