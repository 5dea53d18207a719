/*
 * Shows the about screen as a list of preferences loaded from the about_prefs XML resource.
 */
package com.welnetia.surootcommand;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class AboutActivity extends PreferenceActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.about_prefs);
	}

}
