/*
 * Robolectric tests for the console screen, MainActivity. A command goes into one field and a
 * repeat count into another, GO runs it, and the test checks the console text and the status line.
 * The commands run for real through su, and their output arrives asynchronously. So the helpers
 * sleep and idle the main looper until the expected text shows up, up to a time limit. Preferences
 * are written before start() so that the new activity reads them. The class also provides
 * setPreference and pressBack, which other test classes use.
 */
package com.welnetia.surootcommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.Process;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

   /**
    * Holds the activity from the latest start(); view() and console() always read from this one.
    */
   private MainActivity activity;

   private MainActivity start() {
      activity = Robolectric.buildActivity(MainActivity.class).setup().get();
      return activity;
   }

   private TextView view(int id) {
      return activity.findViewById(id);
   }

   private String console() {
      return view(R.id.textView).getText().toString();
   }

   /**
    * The repeat count and the command are both set before GO, because GO reads both fields.
    */
   private void type(String command, String times) {
      view(R.id.editText2).setText(times);
      view(R.id.editText).setText(command);
      view(R.id.editText).onEditorAction(EditorInfo.IME_ACTION_GO);
   }

   /** Runs the main looper until the console holds the text, or ten seconds pass. */
   private void waitFor(String text) throws InterruptedException {
      // 500 tries of 20 ms each give about 10 seconds; idling the looper runs the tasks that post
      // output to the console.
      for (int i = 0; i < 500 && !console().contains(text); i++) {
         Thread.sleep(20);
         shadowOf(Looper.getMainLooper()).idle();
      }
      // The console text is the failure message, so a timeout shows what did arrive.
      assertTrue(console(), console().contains(text));
   }

   private static int count(String text, String part) {
      // A limit of -1 keeps trailing empty strings, so a match at the very end still counts:
      // "xx".split("x", -1) gives 3 parts, which means 2 matches, while the default limit would
      // give 0. The part is used as a regex.
      return text.split(part, -1).length - 1;
   }

   static void setPreference(String key, Object value) {
      android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
      if (value instanceof Boolean) {
         editor.putBoolean(key, (Boolean) value);
      } else {
         editor.putString(key, (String) value);
      }
      // commit() writes at once, so the next start() sees the value. Any value that is not a
      // Boolean must be a String, or the cast fails.
      editor.commit();
   }

   @Test
   public void startsWithRootFoundAndTheRootFolder() {
      start();
      assertFalse(console().contains(activity.getString(R.string.no_root)));
      // The status line starts on the folder "/".
      assertEquals(activity.getString(R.string.index, "/"), view(R.id.textView3).getText().toString());
      assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
   }

   @Test
   public void runsACommandAsRoot() throws Exception {
      start();
      type("echo twice", "2");
      // These checks run before the looper is idled, so they see the state right after GO:
      // executing, with the progress bar showing.
      assertEquals(activity.getString(R.string.executing), view(R.id.textView3).getText().toString());
      assertEquals(View.VISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
      for (int i = 0; i < 500 && count(console(), "Command completed") < 2; i++) {
         Thread.sleep(20);
         shadowOf(Looper.getMainLooper()).idle();
      }
      assertTrue(console().contains("\n> echo twice\n"));
      // A count of 2 runs the command twice: the prompt line appears once, but the output and the
      // completion line appear twice each.
      assertEquals(2, count(console(), "\ntwice\n"));
      assertEquals(2, count(console(), "Command completed"));
      assertEquals(activity.getString(R.string.completed), view(R.id.textView3).getText().toString());
      assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());

      type("ls /no/such/folder", "1");
      // Error output from a failing command also reaches the console.
      waitFor("No such file or directory");
   }

   @Test
   public void refusesARepeatCountThatIsNotANumber() throws Exception {
      start();
      // An empty repeat count is rejected with the no_valid message, and the command never runs.
      type("echo never", "");
      // The pause gives a run that started by mistake time to print something before the checks.
      Thread.sleep(300);
      shadowOf(Looper.getMainLooper()).idle();
      assertTrue(console().contains(activity.getString(R.string.no_valid)));
      assertFalse(console().contains("\nnever"));
      assertFalse(console().contains("Command completed"));
   }

   @Test
   public void blocksInputWhileOutputArrivesOnlyWhenSet() throws Exception {
      start();
      // The sleep keeps the run going after "first" prints, so the check lands while output is
      // still arriving.
      type("echo first; sleep 1", "1");
      waitFor("\nfirst");
      // With the block preference at its default, the input field is disabled while output
      // arrives, and enabled again when the run completes.
      assertFalse(view(R.id.editText).isEnabled());
      waitFor("Command completed");
      assertTrue(view(R.id.editText).isEnabled());

      // A fresh activity is started so that the changed preference is read.
      setPreference(Constants.PREF_INPUT_BLOCK, false);
      start();
      type("echo second; sleep 1", "1");
      waitFor("\nsecond");
      assertTrue(view(R.id.editText).isEnabled());
   }

   @Test
   public void walksTheCommandHistory() {
      start();
      Button prev = activity.findViewById(R.id.button);
      Button next = activity.findViewById(R.id.button2);
      // History is recorded on GO, not on completion: with nothing typed yet, the previous button
      // is off.
      assertFalse(prev.isEnabled());
      type("echo one", "1");
      type("echo two", "1");
      assertTrue(prev.isEnabled());
      assertFalse(next.isEnabled());

      prev.performClick();
      assertEquals("echo two", view(R.id.editText).getText().toString());
      assertTrue(next.isEnabled());
      prev.performClick();
      assertEquals("echo one", view(R.id.editText).getText().toString());
      assertFalse(prev.isEnabled());

      next.performClick();
      assertEquals("echo two", view(R.id.editText).getText().toString());
      assertTrue(prev.isEnabled());
      next.performClick();
      // Stepping forward past the newest entry leaves an empty field and turns the next button
      // off.
      assertEquals("", view(R.id.editText).getText().toString());
      assertFalse(next.isEnabled());
   }

   @Test
   public void tracksTheFolderOfCdCommands() throws Exception {
      start();
      type("cd /tmp", "1");
      // The status line follows a cd as soon as it is typed, before any output.
      assertEquals(activity.getString(R.string.index, "/tmp"), view(R.id.textView3).getText().toString());
      type("pwd", "1");
      // pwd prints /tmp after an earlier cd, so one shell keeps its state across commands.
      waitFor("\n/tmp\n");
      type("cd ..", "1");
      // A relative "cd .." or a bare "cd" leaves the folder unknown, shown as "?".
      assertEquals(activity.getString(R.string.index, "?"), view(R.id.textView3).getText().toString());
      type("cd /tmp", "1");
      type("cd", "1");
      assertEquals(activity.getString(R.string.index, "?"), view(R.id.textView3).getText().toString());
   }

   @Test
   public void menuClearsAndOpensTheOtherScreens() {
      start();
      type("echo menu", "1");
      shadowOf(activity).clickMenuItem(R.id.action_clear);
      assertEquals("", console());

      shadowOf(activity).clickMenuItem(R.id.action_about);
      // getNextStartedActivity takes the started intents in order, so each check pairs one menu
      // item with the screen it opens.
      assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
      shadowOf(activity).clickMenuItem(R.id.action_shell_creator);
      assertEquals(ShellCreatorActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
      shadowOf(activity).clickMenuItem(R.id.action_settings);
      assertEquals(PreferenceSettings.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
   }

   /**
    * Sends a down and an up event, like a real key press. The result is whether the down event was
    * consumed; FilePickerTest relies on it.
    */
   static boolean pressBack(android.app.Activity activity) {
      boolean handled = activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
      return handled;
   }

   @Test
   public void backKeyClosesOrGoesHome() {
      start();
      // With default preferences, back closes the app.
      pressBack(activity);
      assertTrue(activity.isFinishing());

      setPreference(Constants.PREF_CLOSE, Constants.ENTRY_BACKGROUND);
      start();
      assertTrue(pressBack(activity));
      assertFalse(activity.isFinishing());
      // ENTRY_BACKGROUND sends the user to the home screen and posts no notification.
      assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
      NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
      assertEquals(0, shadowOf(notifications).size());
   }

   @Test
   public void backKeyWithNotificationAndItsCloseAction() throws Exception {
      setPreference(Constants.PREF_CLOSE, Constants.ENTRY_BACKGROUND_NOTIFICATION);
      start();
      assertTrue(pressBack(activity));
      assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
      NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
      Notification notification = shadowOf(notifications).getNotification(0);
      // The background notification is ongoing, and its first action is a close button.
      assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
      assertEquals(activity.getString(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
      Notification.Action close = notification.actions[0];
      assertEquals(activity.getString(R.string.close), close.title.toString());
      Intent killIntent = shadowOf(close.actionIntent).getSavedIntent();
      assertTrue(killIntent.getBooleanExtra(Constants.EXTRA_KILL_APP, false));
      // Clearing the task's MainActivity makes the intent reach a new one, even with the app running.
      assertTrue((killIntent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

      ActivityController<MainActivity> closing = Robolectric.buildActivity(MainActivity.class, killIntent).setup();
      // ShadowProcess records the kill instead of ending the test; 100 tries of 20 ms give up to 2
      // seconds for it to happen.
      for (int i = 0; i < 100 && !ShadowProcess.wasKilled(Process.myPid()); i++) {
         Thread.sleep(20);
         shadowOf(Looper.getMainLooper()).idle();
      }
      assertTrue(ShadowProcess.wasKilled(Process.myPid()));
      // Closing the app also removes the notification.
      assertNull(shadowOf(notifications).getNotification(0));
      closing.destroy();
   }

   @Test
   public void rotationKeepsTheAppAndDestroyStopsTheTimer() throws Exception {
      setPreference(Constants.PREF_CLOSE, Constants.ENTRY_BACKGROUND_NOTIFICATION);
      // Threads that exist before the test are noted so that only the timers this activity starts
      // are checked. "Timer-" is the default name of a java.util.Timer thread.
      Set<Thread> before = Thread.getAllStackTraces().keySet();
      ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
      pressBack(controller.get());
      Configuration rotated = new Configuration(controller.get().getResources().getConfiguration());
      rotated.orientation = Configuration.ORIENTATION_LANDSCAPE;
      // A rotation while in the background must not be taken as closing the app.
      controller.configurationChange(rotated);
      assertFalse(ShadowProcess.wasKilled(Process.myPid()));
      controller.destroy();
      for (Thread thread : Thread.getAllStackTraces().keySet()) {
         if (!before.contains(thread) && thread.getName().startsWith("Timer-")) {
            // Each new timer thread has one second to end after destroy.
            thread.join(1000);
            assertFalse(thread.getName(), thread.isAlive());
         }
      }
   }

   @Test
   public void appliesTheStartupPreferences() {
      // The default typeface is read first, so the check can show that the font preference changed
      // it.
      Typeface plain = ((EditText) start().findViewById(R.id.editText)).getTypeface();
      setPreference(Constants.PREF_CLEAR_STARTUP, true);
      setPreference(Constants.PREF_FONT_FAMILY, "monospace");
      start();
      // With clear-on-startup set, the console holds only the su prompt line.
      assertEquals("> su", console());
      assertNotEquals(plain, view(R.id.editText).getTypeface());
      assertEquals(Typeface.create("monospace", Typeface.NORMAL), view(R.id.editText).getTypeface());
   }
}
