/*
 * Tests for the script editor, ShellCreatorActivity, which shows one editable row per script line.
 * Picker round trips are faked: the editor's pending startActivityForResult is read back, then
 * answered either with a real picker's result or with a made-up intent holding a path. Other tests
 * call RootStream directly and read and write real files through su in external storage.
 */
package com.welnetia.surootcommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class ShellCreatorActivityTest {

   private File storage() {
      return Environment.getExternalStorageDirectory();
   }

   static void click(Activity activity, String text) {
      ArrayList<View> views = new ArrayList<View>();
      // FIND_VIEWS_WITH_TEXT matches any view whose text merely contains the string, so the loop
      // keeps only buttons whose label is exactly that text.
      activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
      for (View view : views) {
         if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            view.performClick();
         }
      }
   }

   private static LinearLayout rows(Activity activity) {
      return activity.findViewById(R.id.removableLayout);
   }

   private static String row(Activity activity, int index) {
      return ((RemovableEditText) rows(activity).getChildAt(index)).getEditText().getText().toString();
   }

   /** Answers the editor's last picker request with the picker's own result. */
   private static void answer(ShellCreatorActivity editor, int requestCode, Activity picker) {
      // The request code and the target picker are checked before the result is delivered, so a
      // wrong request fails the test.
      IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
      assertEquals(requestCode, request.requestCode);
      assertEquals(picker.getClass().getName(), request.intent.getComponent().getClassName());
      // The picker's own result code and intent are delivered to the editor's onActivityResult.
      shadowOf(editor).receiveResult(request.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
   }

   /** Answers the editor's last picker request with the given path. */
   private static void answer(ShellCreatorActivity editor, String path) {
      IntentForResult request = shadowOf(editor).getNextStartedActivityForResult();
      // Skips the picker, so any path can be returned, even one that does not exist.
      shadowOf(editor).receiveResult(request.intent, Activity.RESULT_OK, new Intent().putExtra(Constants.EXTRA_FILE_NAME, path));
   }

   @Test
   public void addsAndRemovesRows() {
      ShellCreatorActivity editor = Robolectric.buildActivity(ShellCreatorActivity.class).setup().get();
      // By default the editor opens with one row; the add menu item appends another.
      assertEquals(1, rows(editor).getChildCount());
      shadowOf(editor).clickMenuItem(R.id.action_add);
      assertEquals(2, rows(editor).getChildCount());
      ((RemovableEditText) rows(editor).getChildAt(0)).getChildAt(1).performClick();
      assertEquals(1, rows(editor).getChildCount());

      MainActivityTest.setPreference(Constants.PREF_SHELL, false);
      editor = Robolectric.buildActivity(ShellCreatorActivity.class).setup().get();
      assertEquals(0, rows(editor).getChildCount());
   }

   @Test
   public void opensAndSavesScripts() throws Exception {
      storage().mkdirs();
      Files.write(new File(storage(), "open.sh").toPath(), "echo one\necho two".getBytes());
      ShellCreatorActivity editor = Robolectric.buildActivity(ShellCreatorActivity.class).setup().get();
      // An editor with no file yet answers Save by asking for a location with REQUEST_SAVE_FILE.
      click(editor, "Save");
      assertEquals(Constants.REQUEST_SAVE_FILE, shadowOf(editor).getNextStartedActivityForResult().requestCode);

      click(editor, "Open");
      OpenFileActivity opener = Robolectric.buildActivity(OpenFileActivity.class).setup().get();
      ListView files = opener.findViewById(R.id.listView);
      // The opener's first row is open.sh; each of its lines becomes one editor row.
      files.performItemClick(null, 0, 0);
      answer(editor, Constants.REQUEST_OPEN_FILE, opener);
      assertEquals(2, rows(editor).getChildCount());
      assertEquals("echo one", row(editor, 0));
      assertEquals("echo two", row(editor, 1));

      shadowOf(editor).clickMenuItem(R.id.action_save_as);
      SaveFileActivity saver = Robolectric.buildActivity(SaveFileActivity.class).setup().get();
      ((android.widget.EditText) saver.findViewById(R.id.editText5)).setText("saved.sh");
      click(saver, "Save");
      answer(editor, Constants.REQUEST_SAVE_FILE, saver);
      File saved = new File(storage(), "saved.sh");
      // The rows are saved joined by "\n", with no newline at the end.
      assertEquals("echo one\necho two", new String(Files.readAllBytes(saved.toPath())));

      ((RemovableEditText) rows(editor).getChildAt(1)).getEditText().setText("echo three");
      click(editor, "Save");
      // Once a file is known, Save writes to it directly, and no picker is started.
      assertNull(shadowOf(editor).getNextStartedActivityForResult());
      assertEquals("echo one\necho three", new String(Files.readAllBytes(saved.toPath())));
   }

   @Test
   public void readsAndWritesWholeFilesThroughSu() throws Exception {
      // The space in the name checks that the path reaches the shell as one word.
      File file = new File(storage(), "root file.sh");
      storage().mkdirs();
      RootStream.saveFile(file.getAbsolutePath(), "echo a\n\necho 'b'");
      // The contents include a blank line and single quotes, and must come back unchanged both on
      // disk and through openFile.
      assertEquals("echo a\n\necho 'b'", new String(Files.readAllBytes(file.toPath())));
      assertEquals("echo a\n\necho 'b'", RootStream.openFile(file.getAbsolutePath()));
      try {
         RootStream.openFile(new File(storage(), "missing.sh").getAbsolutePath());
         // openFile must throw for a missing file, because it checks the su exit status instead of
         // returning empty output.
         assertTrue("a missing file must not read as empty", false);
      } catch (java.io.IOException expected) {
      }
   }

   @Test
   public void opensLongScriptsAndTellsWhenAFileFails() throws Exception {
      File folder = new File(storage(), "long");
      folder.mkdirs();
      StringBuilder script = new StringBuilder("echo 0");
      for (int i = 1; i < 1500; i++) {
         script.append("\necho ").append(i);
      }
      File file = new File(folder, "long.sh");
      Files.write(file.toPath(), script.toString().getBytes());
      ShellCreatorActivity editor = Robolectric.buildActivity(ShellCreatorActivity.class).setup().get();
      click(editor, "Open");
      answer(editor, file.getAbsolutePath());
      // 1500 lines give 1500 rows; the last row, at index 1499, holds the last line.
      assertEquals(1500, rows(editor).getChildCount());
      assertEquals("echo 1499", row(editor, 1499));

      ((RemovableEditText) rows(editor).getChildAt(0)).getEditText().setText("kept");
      click(editor, "Open");
      answer(editor, new File(folder, "missing.sh").getAbsolutePath());
      // A failed open keeps the current rows and edits and shows unable_to_open.
      assertEquals(1500, rows(editor).getChildCount());
      assertEquals("kept", row(editor, 0));
      assertEquals(editor.getString(R.string.unable_to_open), ShadowToast.getTextOfLatestToast());

      file.delete();
      folder.delete();
      // The toast record is cleared before each check, so the latest toast comes from this step.
      ShadowToast.reset();
      click(editor, "Save");
      // The remembered file's folder is gone, so Save fails and shows unable_to_save.
      assertEquals(editor.getString(R.string.unable_to_save), ShadowToast.getTextOfLatestToast());
      ShadowToast.reset();
      shadowOf(editor).clickMenuItem(R.id.action_save_as);
      answer(editor, file.getAbsolutePath());
      // Save As to a path in the missing folder fails the same way.
      assertEquals(editor.getString(R.string.unable_to_save), ShadowToast.getTextOfLatestToast());
   }
}
