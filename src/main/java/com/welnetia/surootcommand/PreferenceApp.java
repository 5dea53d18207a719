/*
 * Preference screen fragment built from the pref_app XML resource; a change to the font family key
 * copies the new text into that preference's summary.
 */
package com.welnetia.surootcommand;

import static com.welnetia.surootcommand.Constants.*;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class PreferenceApp extends PreferenceFragment implements Preference.OnPreferenceChangeListener{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_app);
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		boolean valueToReturn = false;
		if(preference.getKey().equals(PREF_FONT_FAMILY)){
			EditTextPreference editTextPrefence = (EditTextPreference) preference;
			String summary = (String) newValue;
			editTextPrefence.setSummary(summary);
			valueToReturn = true;
		}
		return valueToReturn;
	}
	
}
