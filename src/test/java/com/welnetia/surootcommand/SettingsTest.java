/*
 * Robolectric tests for the settings screens. Each test opens PreferenceSettings from the
 * console's menu, then opens a header by its list position, the way a single-pane phone does. The
 * tests check that the app screen writes the keys that MainActivity and ShellCreatorActivity read,
 * that the font summary follows its stored value, and what the about screen shows.
 */
package com.welnetia.surootcommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

   private static SharedPreferences preferences() {
      return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
   }

   /** Opens the settings from the console's menu, then the header at the position, as a phone shows it. */
   private static PreferenceFragment openHeader(int position) {
      MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
      shadowOf(main).clickMenuItem(R.id.action_settings);
      // The settings activity is built from the intent the menu actually started, so it gets what
      // the menu sends.
      PreferenceSettings settings = Robolectric.buildActivity(PreferenceSettings.class, shadowOf(main).getNextStartedActivity()).setup().get();
      ListAdapter headers = settings.getListView().getAdapter();
      assertEquals(2, headers.getCount());
      settings.getListView().performItemClick(null, position, position);
      // Idling commits the fragment transaction the header click started, so the fragment exists
      // before it is fetched.
      shadowOf(Looper.getMainLooper()).idle();
      Fragment fragment = settings.getFragmentManager().getFragments().get(0);
      return (PreferenceFragment) fragment;
   }

   private static void click(PreferenceFragment fragment, String key) {
      // performClick acts like a tap: a checkbox toggles and saves, and a list or text preference
      // opens its dialog.
      fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
   }

   @Test
   public void appScreenStoresTheSettingsTheActivitiesRead() {
      PreferenceFragment app = openHeader(0);
      assertEquals(PreferenceApp.class, app.getClass());
      ListPreference close = (ListPreference) app.findPreference(Constants.PREF_CLOSE);
      // The close setting has three choices and starts at closing the app; position 2 is
      // background with notification.
      assertEquals(3, close.getEntryValues().length);
      assertEquals(Constants.ENTRY_CLOSE_APP, close.getValue());
      click(app, Constants.PREF_CLOSE);
      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      dialog.getListView().performItemClick(null, 2, 2);
      // The preference posts its dismiss to a view that Robolectric never lays out.
      dialog.dismiss();
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(Constants.ENTRY_BACKGROUND_NOTIFICATION, preferences().getString(Constants.PREF_CLOSE, null));

      click(app, Constants.PREF_INPUT_BLOCK);
      click(app, Constants.PREF_CLEAR_STARTUP);
      click(app, Constants.PREF_SHELL);
      // Each checkbox was toggled once from its default, so every stored value is the reverse of
      // that default.
      assertFalse(preferences().getBoolean(Constants.PREF_INPUT_BLOCK, true));
      assertEquals(true, preferences().getBoolean(Constants.PREF_CLEAR_STARTUP, false));
      assertFalse(preferences().getBoolean(Constants.PREF_SHELL, true));
      // With the shell setting off, a new editor starts with no rows.
      assertEquals(0, ((android.widget.LinearLayout) Robolectric.buildActivity(ShellCreatorActivity.class).setup().get().findViewById(R.id.removableLayout)).getChildCount());
   }

   @Test
   public void fontFamilySummaryFollowsTheValue() {
      PreferenceFragment appearance = openHeader(1);
      assertEquals(PreferenceAppearance.class, appearance.getClass());
      EditTextPreference font = (EditTextPreference) appearance.findPreference(Constants.PREF_FONT_FAMILY);
      // Before any change, the summary reads "Courier New".
      assertEquals("Courier New", font.getSummary().toString());
      click(appearance, Constants.PREF_FONT_FAMILY);
      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      font.getEditText().setText("monospace");
      // The value is stored only when the positive button is pressed.
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals("monospace", font.getSummary().toString());
      assertEquals("monospace", preferences().getString(Constants.PREF_FONT_FAMILY, null));
      // A newly opened screen shows the stored value, so the summary comes from the stored value
      // when the screen is built, not only from a change.
      assertEquals("monospace", ((EditTextPreference) openHeader(1).findPreference(Constants.PREF_FONT_FAMILY)).getSummary().toString());
   }

   @Test
   public void aboutShowsItsEntries() {
      MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
      shadowOf(main).clickMenuItem(R.id.action_about);
      AboutActivity about = Robolectric.buildActivity(AboutActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
      PreferenceScreen screen = about.getPreferenceScreen();
      // The about screen holds two entries, and the first is titled with the app name.
      assertEquals(2, screen.getPreferenceCount());
      assertEquals(about.getString(R.string.app_name), screen.getPreference(0).getTitle().toString());
   }
}
