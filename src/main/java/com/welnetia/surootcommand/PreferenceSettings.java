/*
 * Shows the app's settings, choosing the layout by platform level. Before Honeycomb, onCreate
 * loads one flat screen. From Honeycomb on, onBuildHeaders builds a header list instead.
 */
package com.welnetia.surootcommand;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import java.util.List;

public class PreferenceSettings extends PreferenceActivity {

   @Override
   protected void onCreate(Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);

      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
         addPreferencesFromResource(R.xml.pref_older);
      }
   }

   @Override
   public void onBuildHeaders(List<Header> target) {

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
         loadHeadersFromResource(R.xml.pref_headers, target);
      }
   }

   @Override
   public boolean onIsMultiPane() {

      // Two-pane mode follows the platform's own dual-pane setting, which is looked up by name in
      // the android package.
      return getResources().getBoolean(Resources.getSystem().getIdentifier("preferences_prefer_dual_pane", "bool", "android"));
   }
}
