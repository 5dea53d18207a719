/*
 * Lets the user pick a folder and type a file name, then returns the full path to the caller as
 * EXTRA_FILE_NAME with RESULT_OK. currentPath holds the folder being shown. Taps on folders, the
 * path field's Go action and the Back key change it and then call updateListView, which rebuilds
 * the list. That method builds four parallel lists (names, icons, sizes and full paths) from
 * separate getFiles calls. It tries plain file access first, retries through a su shell if that
 * throws, and empties the list if both fail. With plain access only folders and .sh files are
 * listed.
 */
package com.welnetia.surootcommand;

import static com.welnetia.surootcommand.Constants.*;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;

public class SaveFileActivity extends Activity implements AdapterView.OnItemClickListener {

   private static final String TAG = "SaveFileActivity";
   /**
    * The folder now shown. It starts at external storage, and the save path is built inside it.
    */
   private File currentPath;
   private ListView listView;
   /**
    * Path field above the list. It is set to currentPath after each listing, and the user can edit
    * it to jump to another folder.
    */
   private EditText editText;
   private EditText fileName;

   @Override
   protected void onCreate(Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);

      setContentView(R.layout.activity_save_file);

      currentPath = Environment.getExternalStorageDirectory();

      editText = (EditText) findViewById(R.id.editText4);
      editText.setText(currentPath.getAbsolutePath());

      listView = (ListView) findViewById(R.id.listView2);
      listView.setOnItemClickListener(this);

      fileName = (EditText) findViewById(R.id.editText5);

      updateListView(currentPath, false, false);

      editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

         @Override
         public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

            boolean handled = false;

            if (actionId == EditorInfo.IME_ACTION_GO) {
               // Any typed path is accepted as it stands; if not even su can list it, updateListView
               // logs the error and shows an empty list.
               currentPath = new File(editText.getText().toString());
               updateListView(currentPath, false, false);
               handled = true;
            }

            return handled;
         }
      });
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.menu_save_file, menu);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int id = item.getItemId();

      if (id == R.id.action_settings) {
         return true;
      }

      return super.onOptionsItemSelected(item);
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

      // The item is cast to a String. For a folder, only its last name part is joined to
      // currentPath, so the move is one level below the shown folder; getCanonicalFile resolves
      // links and dot parts.
      String fileName = (String) listView.getItemAtPosition(position);
      File file = new File(fileName);

      if (file.isDirectory()) {
         try {
            currentPath = new File(currentPath, file.getName()).getCanonicalFile();
            updateListView(currentPath, false, false);
         } catch (IOException e) {
            Log.e(TAG, "onItemClick IOException: " + e.getMessage());
         }
      } else {
         // Tapping a file does not save anything; it only copies the item's text into the name
         // field.
         this.fileName.setText(fileName);
      }
   }

   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {

      if (keyCode == KeyEvent.KEYCODE_BACK) {

         // Back walks up one folder until the external storage root or the file system root is
         // reached; only there does it close the activity.
         if (!currentPath.equals(Environment.getExternalStorageDirectory()) && currentPath.getParentFile() != null) {

            try {
               currentPath = new File(currentPath, "..").getCanonicalFile();
               updateListView(currentPath, false, false);
               return true;
            } catch (IOException e) {
               // If the canonical path can't be found, the Back key falls through to the default
               // handling below, which closes the activity.
               Log.e(TAG, "onItemClick IOException: " + e.getMessage());
            }
         }
      }

      return super.onKeyDown(keyCode, event);
   }

   public void theSaveButtonView(View view) {

      Intent intent = new Intent();
      // Folder and typed name are joined with a separator, so a folder /x and run.sh give
      // /x/run.sh. An empty name gives the folder path ending in a separator.
      intent.putExtra(EXTRA_FILE_NAME, currentPath + File.separator + fileName.getText().toString());
      setResult(RESULT_OK, intent);
      finish();
   }

   /**
    * Returns the bare names in path, sorted. The plain branch filters them; the su branch returns
    * every line that ls prints.
    */
   private ArrayList<String> getFiles(File path, boolean showHidden, boolean rootExplorer) throws IOException, InterruptedException {

      ArrayList<String> valueToReturn = new ArrayList<String>();

      if (!rootExplorer) {

         File[] files = path.listFiles(new FilenameFilter() {

            // Directories and .sh files, hidden ones only when showHidden is set
            @Override
            public boolean accept(File dir, String filename) {

               // For example, with showHidden false, the folder .config and the file .run.sh are
               // dropped, while the folder bin and the file run.sh are kept. A file such as
               // notes.txt is dropped either way.
               return new File(dir, filename).isDirectory() ? showHidden || !filename.startsWith(".") : showHidden ? filename.endsWith(".sh") : !filename.startsWith(".") && filename
                     .endsWith(".sh");
            }
         });

         // If path can't be listed, listFiles gives null and this loop throws; updateListView
         // turns that into the su retry.
         for (File file : files) {

            valueToReturn.add(file.getName());
         }
      } else {

         // The path goes through RootStream.quote before it is put into the ls command.
         String command = "ls " + RootStream.quote(path.getAbsolutePath());
         Process process = Runtime.getRuntime().exec("su");
         OutputStream outStream = process.getOutputStream();
         outStream.write(command.getBytes());
         outStream.flush();
         // Closing su's input ends its shell after this one command, so the output read below
         // comes to an end.
         outStream.close();
         InputStream inStream = process.getInputStream();
         // Reads the whole output; an empty folder gives no names.
         String[] outputs = StringUtils.split(RootStream.readAll(inStream), '\n');
         process.waitFor();
         process.destroy();

         for (String name : outputs) {

            valueToReturn.add(name);
         }

      }

      // Sorting uses natural String order, which is case-sensitive, so B.sh comes before a.sh. The
      // other get methods rely on this same order to keep their lists aligned by index.
      Collections.sort(valueToReturn);

      return valueToReturn;
   }

   /**
    * Gives one icon per name from getFiles, in the same order. Plain access gives a folder or
    * shell icon; under su a neutral icon is used, since that branch can't tell folders from files.
    */
   private ArrayList<Drawable> getDrawables(File path, boolean showHidden, boolean rootExplorer) throws IOException, InterruptedException {

      ArrayList<Drawable> valueToReturn = new ArrayList<Drawable>();

      ArrayList<File> files = new ArrayList<File>();

      if (!rootExplorer) {
         for (String file : getFiles(path, showHidden, false)) {

            // Names are resolved against currentPath, which every caller has set to path before
            // listing.
            files.add(new File(currentPath, file));
         }

         for (File file : files) {

            if (file.isDirectory()) {
               valueToReturn.add(getResources().getDrawable(R.drawable.folder));
            } else {
               valueToReturn.add(getResources().getDrawable(R.drawable.shell));
            }
         }
      } else {

         for (String name : getFiles(path, showHidden, true)) {

            Log.i(TAG, name);
            valueToReturn.add(getResources().getDrawable(R.drawable.none));
         }
      }

      return valueToReturn;
   }

   /**
    * Gives the size column for each name: Folder for folders, a formatted size from sizeGetter for
    * files, and the name plus (Root) under su.
    */
   private ArrayList<String> getSizes(File path, boolean showHidden, boolean rootExplorer) throws IOException, InterruptedException {

      ArrayList<String> valueToReturn = new ArrayList<String>();

      ArrayList<File> files = new ArrayList<File>();

      if (!rootExplorer) {

         for (String file : getFiles(path, showHidden, false)) {

            files.add(new File(currentPath, file));
         }

         for (File file : files) {

            if (file.isDirectory()) {
               valueToReturn.add("Folder");
            } else {
               valueToReturn.add(sizeGetter(file.length()));
            }
         }
      } else {

         for (String name : getFiles(path, showHidden, true)) {

            valueToReturn.add(name + " (Root)");
         }
      }

      return valueToReturn;
   }

   /**
    * Gives the absolute path of each listed name, in getFiles order, built from currentPath in
    * both branches.
    */
   private ArrayList<String> getCompleteFiles(File path, boolean showHidden, boolean rootExplorer) throws IOException, InterruptedException {

      ArrayList<String> valueToReturn = new ArrayList<String>();

      ArrayList<File> files = new ArrayList<File>();

      if (!rootExplorer) {

         for (String file : getFiles(path, showHidden, false)) {

            files.add(new File(currentPath, file));
         }

         for (File file : files) {

            valueToReturn.add(file.getAbsolutePath());
         }
      } else {

         for (String name : getFiles(path, showHidden, true)) {

            valueToReturn.add(currentPath.getAbsolutePath() + File.separator + name);
         }
      }

      return valueToReturn;
   }

   /**
    * The adapter gets four lists that must line up by index. Each list comes from its own getFiles
    * call, and all of them share its sorting.
    */
   private void updateListView(File path, boolean showHidden, boolean rootExplorer) {

      try {

         ImagesAdapter adapter = new ImagesAdapter(this, getFiles(path, showHidden, rootExplorer), getDrawables(path, showHidden, rootExplorer), getSizes(path, showHidden,
               rootExplorer), getCompleteFiles(path, showHidden, rootExplorer));

         listView.setAdapter(adapter);

         editText.setText(currentPath.getAbsolutePath());

      } catch (Exception e) {

         Log.e(TAG, "updateListView() error ocurred: " + e.getMessage());

         try {

            // The retry lists names, icons, sizes and paths through su.
            ImagesAdapter adapter = new ImagesAdapter(this, getFiles(path, showHidden, true), getDrawables(path, showHidden, true), getSizes(path, showHidden, true),
                  getCompleteFiles(path, showHidden, true));

            listView.setAdapter(adapter);

            editText.setText(currentPath.getAbsolutePath());

         } catch (Exception e1) {

            Log.e(TAG, "updateListView() error ocurred: " + e1.getMessage());

            // The old rows would stand for another folder, so the list is emptied.
            listView.setAdapter(new ImagesAdapter(this, new ArrayList<String>(), new ArrayList<Drawable>(), new ArrayList<String>(), new ArrayList<String>()));

            editText.setText(currentPath.getAbsolutePath());
         }
      }
   }

   /**
    * Formats a byte count in the largest unit it reaches, dividing by 1024 per step. For example,
    * 500 gives 500 B, 1536 gives 1.5 KB and 3145728 gives 3.0 MB. Values are not rounded, so other
    * sizes can show many decimals.
    */
   private String sizeGetter(long sizes) {

      double gbs = Math.pow(1024, 3);
      double mbs = Math.pow(1024, 2);
      double kbs = Math.pow(1024, 1);

      double gb = sizes / 1024.0 / 1024.0 / 1024.0;
      double mb = sizes / 1024.0 / 1024.0;
      double kb = sizes / 1024.0;

      String valueToReturn;

      // Each threshold is compared with the raw byte count, so exactly 1024 bytes already counts
      // as 1.0 KB.
      if (sizes >= gbs) {

         valueToReturn = Double.toString(gb) + " GB";

      } else if (sizes >= mbs) {

         valueToReturn = Double.toString(mb) + " MB";

      } else if (sizes >= kbs) {

         valueToReturn = Double.toString(kb) + " KB";

      } else {

         valueToReturn = Long.toString(sizes) + " B";
      }

      return valueToReturn;
   }

}
