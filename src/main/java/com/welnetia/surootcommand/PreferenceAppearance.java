/*
 * Preference screen fragment for appearance settings, loaded from pref_appearance, which keeps the
 * font family entry's summary showing its current value.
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
public class PreferenceAppearance extends PreferenceFragment implements Preference.OnPreferenceChangeListener{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_appearance);

		EditTextPreference editTextPrefence = (EditTextPreference) findPreference(PREF_FONT_FAMILY);
		// Shows the stored value from the start, before any change is made.
		editTextPrefence.setSummary(editTextPrefence.getText());
		editTextPrefence.setOnPreferenceChangeListener(this);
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
