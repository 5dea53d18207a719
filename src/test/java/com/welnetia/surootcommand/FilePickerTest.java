/*
 * Robolectric tests for OpenFileActivity and SaveFileActivity. Each test first builds a small tree
 * under the emulated external storage, then drives a picker through its list, its path field with
 * GO, and the back key. Rows are read back from the list adapter as "name|size|icon" text. The
 * expected rows leave out dot-named entries and notes.txt, and list names in name order. A
 * SecurityManager installed around the GO action blocks reading one folder, so the pickers must
 * list it through su instead; when executing su is blocked too, the list ends up empty.
 */
package com.welnetia.surootcommand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FilePermission;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {

   private File storage;
   private File folder;

   /**
    * The sizes are chosen to test the size label: 100 bytes shows as "100 B", 1536 bytes (1.5 ×
    * 1024) as "1.5 KB", and 1 byte as "1 B".
    */
   @Before
   public void makeFiles() throws Exception {
      // Both pickers open at this folder, so it is the root that the back key leaves from.
      storage = Environment.getExternalStorageDirectory();
      folder = new File(storage, "scripts");
      new File(storage, ".hidden").mkdirs();
      new File(folder, "inner").mkdirs();
      Files.write(new File(storage, "b.sh").toPath(), new byte[1536]);
      Files.write(new File(storage, "a.sh").toPath(), new byte[100]);
      Files.write(new File(storage, "notes.txt").toPath(), new byte[1]);
      Files.write(new File(storage, ".dot.sh").toPath(), new byte[1]);
      Files.write(new File(folder, "run.sh").toPath(), new byte[1]);
   }

   /** Each row as "name|size|icon resource". */
   private static ArrayList<String> rows(Activity activity, int listId) {
      ListAdapter adapter = ((ListView) activity.findViewById(listId)).getAdapter();
      ArrayList<String> rows = new ArrayList<String>();
      for (int i = 0; i < adapter.getCount(); i++) {
         // A null convertView and parent make the adapter build every row fresh, so rows that
         // would be off screen are counted too.
         View row = adapter.getView(i, null, null);
         // The shadow records which drawable resource the icon was made from, so icons are
         // compared as R.drawable ids.
         int icon = shadowOf(((ImageView) row.findViewById(R.id.img)).getDrawable()).getCreatedFromResId();
         rows.add(((TextView) row.findViewById(R.id.txt)).getText() + "|" + ((TextView) row.findViewById(R.id.subtxt)).getText() + "|" + icon);
      }
      return rows;
   }

   @Test
   public void openFileBrowsesAndReturnsAScript() {
      OpenFileActivity activity = Robolectric.buildActivity(OpenFileActivity.class).setup().get();
      ListView list = activity.findViewById(R.id.listView);
      EditText path = activity.findViewById(R.id.editText3);
      assertEquals(storage.getAbsolutePath(), path.getText().toString());
      ArrayList<String> expected = new ArrayList<String>();
      expected.add("a.sh|100 B|" + R.drawable.shell);
      expected.add("b.sh|1.5 KB|" + R.drawable.shell);
      expected.add("scripts|Folder|" + R.drawable.folder);
      assertEquals(expected, rows(activity, R.id.listView));

      // Position 2 is "scripts", after a.sh and b.sh; clicking a folder opens it and writes its
      // path into the field.
      list.performItemClick(null, 2, 0);
      assertEquals(folder.getAbsolutePath(), path.getText().toString());
      assertEquals("[inner|Folder|" + R.drawable.folder + ", run.sh|1 B|" + R.drawable.shell + "]", rows(activity, R.id.listView).toString());

      // Below the storage root, back is consumed (returns true) and moves to the parent folder
      // instead of finishing the activity.
      assertTrue(MainActivityTest.pressBack(activity));
      assertEquals(storage.getAbsolutePath(), path.getText().toString());
      assertFalse(activity.isFinishing());

      path.setText(folder.getAbsolutePath());
      // GO lists whatever folder the field holds, without clicking through the list.
      path.onEditorAction(EditorInfo.IME_ACTION_GO);
      assertEquals(2, list.getAdapter().getCount());
      // Position 1 is run.sh, after the folder "inner". Clicking a file finishes the picker with
      // RESULT_OK and the file's absolute path in EXTRA_FILE_NAME.
      list.performItemClick(null, 1, 1);
      assertTrue(activity.isFinishing());
      assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
      assertEquals(new File(folder, "run.sh").getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra(Constants.EXTRA_FILE_NAME));
   }

   @Test
   public void pickersLeaveFromTheStorageRootOrTheFileSystemRoot() {
      OpenFileActivity activity = Robolectric.buildActivity(OpenFileActivity.class).setup().get();
      // At the storage root, back finishes the picker.
      MainActivityTest.pressBack(activity);
      assertTrue(activity.isFinishing());

      Activity[] pickers = { Robolectric.buildActivity(OpenFileActivity.class).setup().get(), Robolectric.buildActivity(SaveFileActivity.class).setup().get() };
      for (Activity picker : pickers) {
         // The two pickers keep their path in fields with different ids.
         EditText path = picker.findViewById(picker instanceof OpenFileActivity ? R.id.editText3 : R.id.editText4);
         path.setText("/tmp");
         path.onEditorAction(EditorInfo.IME_ACTION_GO);
         // Outside storage, back climbs to the parent: from /tmp it reaches "/", and a second back
         // at "/" finishes the picker.
         assertTrue(MainActivityTest.pressBack(picker));
         assertEquals("/", path.getText().toString());
         MainActivityTest.pressBack(picker);
         assertTrue(picker.isFinishing());
      }
   }

   @Test
   public void saveFileBrowsesAndReturnsFolderAndName() {
      SaveFileActivity activity = Robolectric.buildActivity(SaveFileActivity.class).setup().get();
      ListView list = activity.findViewById(R.id.listView2);
      EditText name = activity.findViewById(R.id.editText5);
      // The save picker shows the same three rows as the opener at the storage root.
      assertEquals(3, list.getAdapter().getCount());
      list.performItemClick(null, 0, 0);
      // Clicking a file in the save picker puts that file's full path in the name field, not just
      // its name.
      assertEquals(new File(storage, "a.sh").getAbsolutePath(), name.getText().toString());

      list.performItemClick(null, 2, 2);
      assertEquals(folder.getAbsolutePath(), ((EditText) activity.findViewById(R.id.editText4)).getText().toString());
      assertTrue(MainActivityTest.pressBack(activity));
      list.performItemClick(null, 2, 2);
      name.setText("new.sh");
      // Only the bare name is typed here, so the result must be the current folder joined with
      // that name.
      activity.theSaveButtonView(null);
      assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
      assertEquals(new File(folder, "new.sh").getAbsolutePath(), shadowOf(activity).getResultIntent().getStringExtra(Constants.EXTRA_FILE_NAME));
   }

   /** Refuses this process any read of the one folder, as a folder the app may not list. */
   private static class DenyFolder extends SecurityManager {
      private final String denied;
      private final boolean noSu;

      DenyFolder(File folder, boolean noSu) {
         denied = folder.getAbsolutePath();
         this.noSu = noSu;
      }

      @Override
      public void checkPermission(Permission permission) {
         // The check denies a FilePermission only for an exact match on the folder path. With noSu
         // set, it also denies every "execute" check, which is the check Runtime.exec makes, so no
         // process can be started. Every other permission passes, which is what lets go() remove
         // this manager again.
         if (permission instanceof FilePermission && (permission.getName().equals(denied) || noSu && permission.getActions().equals("execute"))) {
            throw new SecurityException("denied: " + permission.getName());
         }
      }
   }

   /** Types the path and GO in each picker while the folder (and su, if asked) is denied. */
   private static void go(Activity[] pickers, File path, boolean noSu) {
      // The manager is active only while GO runs, so the rest of the test, and later tests, read
      // files normally.
      System.setSecurityManager(new DenyFolder(path, noSu));
      try {
         for (Activity picker : pickers) {
            EditText field = picker.findViewById(picker instanceof OpenFileActivity ? R.id.editText3 : R.id.editText4);
            field.setText(path.getAbsolutePath());
            field.onEditorAction(EditorInfo.IME_ACTION_GO);
         }
      } finally {
         System.setSecurityManager(null);
      }
   }

   @Test
   public void listsAFolderThatCannotBeReadThroughSu() {
      OpenFileActivity opener = Robolectric.buildActivity(OpenFileActivity.class).setup().get();
      SaveFileActivity saver = Robolectric.buildActivity(SaveFileActivity.class).setup().get();
      go(new Activity[] { opener, saver }, folder, false);
      // Rows listed through su carry "(Root)" after the name and the none icon, and show no size.
      String expected = "[inner|inner (Root)|" + R.drawable.none + ", run.sh|run.sh (Root)|" + R.drawable.none + "]";
      assertEquals(expected, rows(opener, R.id.listView).toString());
      assertEquals(expected, rows(saver, R.id.listView2).toString());
      ListView list = opener.findViewById(R.id.listView);
      // A file picked from the su listing still returns its full path.
      list.performItemClick(null, 1, 1);
      assertEquals(new File(folder, "run.sh").getAbsolutePath(), shadowOf(opener).getResultIntent().getStringExtra(Constants.EXTRA_FILE_NAME));
   }

   @Test
   public void rootListingTakesAnyFolderAndShowsWhatItFinds() throws Exception {
      Activity[] pickers = { Robolectric.buildActivity(OpenFileActivity.class).setup().get(), Robolectric.buildActivity(SaveFileActivity.class).setup().get() };
      // The apostrophe checks that a folder name containing a single quote stays a single path
      // when it is listed through su.
      File quoted = new File(storage, "Bob's scripts");
      quoted.mkdirs();
      Files.write(new File(quoted, "x.sh").toPath(), new byte[1]);
      go(pickers, quoted, false);
      for (Activity picker : pickers) {
         assertEquals("[x.sh|x.sh (Root)|" + R.drawable.none + "]", rows(picker, picker instanceof OpenFileActivity ? R.id.listView : R.id.listView2).toString());
      }

      File many = new File(storage, "many");
      many.mkdirs();
      // 1500 entries make a long listing; the row count proves that none of it is lost.
      for (int i = 0; i < 1500; i++) {
         new File(many, "script-" + i + ".sh").createNewFile();
      }
      File empty = new File(storage, "empty");
      empty.mkdirs();
      for (Activity picker : pickers) {
         ListView list = picker.findViewById(picker instanceof OpenFileActivity ? R.id.listView : R.id.listView2);
         // An empty folder listed through su gives zero rows, not an error row.
         go(new Activity[] { picker }, empty, false);
         assertEquals(0, list.getAdapter().getCount());
         go(new Activity[] { picker }, many, false);
         assertEquals(1500, list.getAdapter().getCount());
         // With su missing too, the list empties rather than keep the last folder's rows.
         go(new Activity[] { picker }, folder, true);
         assertEquals(0, list.getAdapter().getCount());
      }
   }
}
