/*
 * Edits a shell script as a column of removable one-line rows inside removableLayout, one row per
 * line. Opening and save-as go through OpenFileActivity and SaveFileActivity with
 * startActivityForResult. onActivityResult reads the chosen path from EXTRA_FILE_NAME, then either
 * loads the file into fresh rows or writes every row's text joined by newlines. Plain file access
 * is tried first, and RootStream is used when it throws. fileTitle remembers the last path opened
 * or saved, so saveFileButton can write there without asking, and text changes in watched rows
 * clear savedFile.
 */
package com.welnetia.surootcommand;

import static com.welnetia.surootcommand.Constants.*;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

import com.welnetia.surootcommand.RemovableEditText.OnRemoveThisListener;

public class ShellCreatorActivity extends Activity implements TextWatcher {

   private static final String TAG = "ShellCreatorActivity";
   /**
    * Becomes false once a watched row's text changes, and is set back to true after a plain open
    * or save succeeds.
    */
   private boolean savedFile = true;
   /**
    * Full path of the file last opened or saved with plain access. It is null until then, which
    * makes saveFileButton open the picker.
    */
   private String fileTitle;
   /**
    * Last name part of fileTitle; for example, /x/run.sh gives run.sh.
    */
   private String fileResumed;
   private SharedPreferences preferences;

   @Override
   protected void onCreate(Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);

      setContentView(R.layout.activity_shell_creator);

      preferences = PreferenceManager.getDefaultSharedPreferences(this);

      // When PREF_SHELL is unset or true, the editor starts with one empty row; otherwise it
      // starts with none.
      if (preferences.getBoolean(PREF_SHELL, true)) {
         final LinearLayout layout = (LinearLayout) findViewById(R.id.removableLayout);

         final RemovableEditText removableEditText = new RemovableEditText(this);
         removableEditText.setOnRemoveThisListener(new OnRemoveThisListener() {

            @Override
            public void onRemove() {

               // The row is removed from the layout it was added to, which is captured here as
               // final.
               layout.removeView(removableEditText);
            }
         });

         removableEditText.getEditText().addTextChangedListener(this);

         layout.addView(removableEditText);
      }

   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.menu_shell_creator, menu);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int id = item.getItemId();

      // Adds one more empty row at the bottom of the layout.
      if (id == R.id.action_add) {
         final LinearLayout layout = (LinearLayout) findViewById(R.id.removableLayout);

         final RemovableEditText removableEditText = new RemovableEditText(this);
         removableEditText.setOnRemoveThisListener(new OnRemoveThisListener() {

            @Override
            public void onRemove() {

               layout.removeView(removableEditText);
            }

         });

         layout.addView(removableEditText);

         return true;
      }

      if (id == R.id.action_save_as) {
         Intent intent = new Intent(this, SaveFileActivity.class);
         // Save-as opens the folder picker, whose result is handled in onActivityResult under
         // REQUEST_SAVE_FILE. No return follows, so super's value is returned.
         startActivityForResult(intent, REQUEST_SAVE_FILE);
      }

      return super.onOptionsItemSelected(item);
   }

   /**
    * Reads the whole file in 12 KB chunks.
    */
   private String[] openFile(File f) throws IOException {

      // openFile needs plain read access. A failure reaches onActivityResult as an IOException,
      // which then tries RootStream.
      FileInputStream fis = new FileInputStream(f);
      String contents = RootStream.readAll(fis);
      // String.split drops trailing empty parts, so a file ending in a newline loses it. For
      // example, a\nb\n gives two rows and is saved back as a\nb.
      fis.close();
      // An empty file gives one empty row, as split keeps the empty text as one part.
      return contents.split("\n");
   }

   /**
    * Writes the rows joined by newlines, with none after the last row, replacing any existing
    * content and using the platform's default charset. The stream is closed even when writing
    * fails.
    */
   private void saveFile(File f, String[] contents) throws IOException {

      FileOutputStream fos = new FileOutputStream(f);
      try {
         fos.write(StringUtils.join(contents, "\n").getBytes());
         fos.flush();
      } finally {
         fos.close();
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

      super.onActivityResult(requestCode, resultCode, intent);

      // REQUEST_OPEN_FILE comes from openFileButton and REQUEST_SAVE_FILE from save-as; both read
      // the path from the same extra.
      if (requestCode == REQUEST_OPEN_FILE) {

         if (resultCode == RESULT_OK) {

            // On RESULT_OK the path is read from EXTRA_FILE_NAME; any other result leaves the rows
            // untouched.
            String fileName = intent.getExtras().getString(EXTRA_FILE_NAME);

            File file = new File(fileName);

            try {

               final LinearLayout layout = (LinearLayout) findViewById(R.id.removableLayout);

               // The file is read first; its lines then replace every current row, so unsaved
               // edits are lost.
               String[] lines = openFile(file);
               layout.removeAllViews();

               for (String line : lines) {

                  // Each line gets its own row, with the same self-removing listener as in
                  // onCreate.
                  final RemovableEditText removableEditText = new RemovableEditText(this);
                  removableEditText.setOnRemoveThisListener(new OnRemoveThisListener() {

                     @Override
                     public void onRemove() {

                        layout.removeView(removableEditText);
                     }
                  });

                  removableEditText.getEditText().addTextChangedListener(this);
                  // The watcher is added before setText, so filling rows sets savedFile to false
                  // until it is set back to true after the loop.
                  removableEditText.getEditText().setText(line);

                  layout.addView(removableEditText);
               }

               savedFile = true;
               fileTitle = fileName;
               // fileResumed keeps the part after the last separator. A path without a separator
               // is kept whole, because lastIndexOf gives -1.
               fileResumed = fileName.substring(fileName.lastIndexOf(File.separator) + 1);

            } catch (IOException e1) {

               Log.e(TAG, "Unable to open file, trying to open as root: " + e1.getMessage());

               try {

                  final LinearLayout layout = (LinearLayout) findViewById(R.id.removableLayout);

                  // The root fallback reads the whole file through RootStream.openFile and splits
                  // it the same way. This branch leaves savedFile, fileTitle and fileResumed as
                  // they were.
                  String[] lines = RootStream.openFile(fileName).split("\n");
                  layout.removeAllViews();

                  for (String line : lines) {

                     final RemovableEditText removableEditText = new RemovableEditText(this);
                     removableEditText.setOnRemoveThisListener(new OnRemoveThisListener() {

                        @Override
                        public void onRemove() {

                           layout.removeView(removableEditText);
                        }
                     });

                     removableEditText.getEditText().addTextChangedListener(this);
                     removableEditText.getEditText().setText(line);

                     layout.addView(removableEditText);
                  }

               } catch (IOException e2) {

                  Log.e(TAG, "Unable to open file: " + e2.getMessage());
                  // The user is told only when both the plain and the root read fail; an
                  // interrupted su process is only logged.
                  Toast.makeText(this, R.string.unable_to_open, Toast.LENGTH_LONG).show();

               } catch (InterruptedException e2) {

                  Log.e(TAG, "Process is interrupted: " + e2.getMessage());
               }

            }
         }

      } else if (requestCode == REQUEST_SAVE_FILE) {

         if (resultCode == RESULT_OK) {

            String fileName = intent.getExtras().getString(EXTRA_FILE_NAME);

            File file = new File(fileName);

            final LinearLayout layout = (LinearLayout) findViewById(R.id.removableLayout);

            ArrayList<String> fileContents = new ArrayList<String>();

            // Every child of removableLayout is cast to RemovableEditText, so only such rows may
            // be added to it. Their texts are collected from top to bottom.
            for (int i = 0; i < layout.getChildCount(); i++) {
               RemovableEditText currentChild = (RemovableEditText) layout.getChildAt(i);
               fileContents.add(currentChild.getEditText().getText().toString());
            }
            
            String[] contents = new String[fileContents.size()];
            
            // toArray fills the presized array, giving one string per row.
            contents = fileContents.toArray(contents);            

            try {

               saveFile(file, contents);

               savedFile = true;
               fileTitle = fileName;
               fileResumed = fileName.substring(fileName.lastIndexOf(File.separator) + 1);

            } catch (IOException e) {

               Log.e(TAG, "Unable to save file, trying to save as root: " + e.getMessage());

               try {

                  // The root fallback writes the same joined text; on this path savedFile and
                  // fileTitle stay as they were.
                  RootStream.saveFile(fileName, StringUtils.join(contents, "\n"));

               } catch (IOException e1) {
                  
                  Log.e(TAG, "Unable to save file: " + e1.getMessage());
                  Toast.makeText(this, R.string.unable_to_save, Toast.LENGTH_LONG).show();
                  
               } catch (InterruptedException e1) {
                  
                  Log.e(TAG, "Process is interrupted: " + e1.getMessage());
               }

            }

         }

      }
   }

   public void openFileButton(View view) {

      Intent intent = new Intent(this, OpenFileActivity.class);
      startActivityForResult(intent, REQUEST_OPEN_FILE);
   }

   /**
    * Saves straight to fileTitle when a file has been opened or saved before. Otherwise it acts
    * like save-as and lets SaveFileActivity pick the path.
    */
   public void saveFileButton(View view) {

      if (fileTitle != null) {

         String fileName = fileTitle;

         File file = new File(fileName);

         final LinearLayout layout = (LinearLayout) findViewById(R.id.removableLayout);

         ArrayList<String> fileContents = new ArrayList<String>();

         // Same row collection as in onActivityResult, from top to bottom.
         for (int i = 0; i < layout.getChildCount(); i++) {
            RemovableEditText currentChild = (RemovableEditText) layout.getChildAt(i);
            fileContents.add(currentChild.getEditText().getText().toString());
         }

         String[] contents = new String[fileContents.size()];

         contents = fileContents.toArray(contents);

         // The plain write is tried first; only an IOException leads to the su write.
         try {

            saveFile(file, contents);

            savedFile = true;
            fileTitle = fileName;
            fileResumed = fileName.substring(fileName.lastIndexOf(File.separator) + 1);

         } catch (IOException e) {

            Log.e(TAG, "Unable to save file, trying to save as root: " + e.getMessage());

            try {

               RootStream.saveFile(fileName, StringUtils.join(contents, "\n"));

            } catch (IOException e1) {

               Log.e(TAG, "Unable to save file: " + e1.getMessage());
               Toast.makeText(this, R.string.unable_to_save, Toast.LENGTH_LONG).show();

            } catch (InterruptedException e1) {

               Log.e(TAG, "Process is interrupted: " + e1.getMessage());
            }

         }

      } else {

         Intent intent = new Intent(this, SaveFileActivity.class);
         startActivityForResult(intent, REQUEST_SAVE_FILE);
      }
   }

   @Override
   public void afterTextChanged(Editable s) {

   }

   @Override
   public void beforeTextChanged(CharSequence s, int start, int count, int after) {

   }

   /**
    * Any edit in a row that has this watcher marks the script unsaved; the other two callbacks do
    * nothing.
    */
   @Override
   public void onTextChanged(CharSequence s, int start, int before, int count) {

      savedFile = false;
   }
}
