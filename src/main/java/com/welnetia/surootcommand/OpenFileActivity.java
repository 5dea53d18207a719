/*
 * Lets the user browse folders, starting at external storage, and pick a shell script, whose
 * absolute path is returned under EXTRA_FILE_NAME with RESULT_OK. currentPath holds the folder on
 * show; the path field, a tapped folder and the back key change it and then call updateListView.
 * That method builds the list from four parallel lists, each filled by its own getFiles call, so
 * all four share one sorted order. If the normal listing fails, it retries with ls run through su,
 * and if that also fails it shows an empty list.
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

public class OpenFileActivity extends Activity implements AdapterView.OnItemClickListener{
	
	private ListView listView;
	private File currentPath;
	private EditText editText;
	private static final String TAG = "OpenFileActivity";
	private boolean isHiddenShown = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_open_file);

		currentPath = Environment.getExternalStorageDirectory();

		editText = (EditText) findViewById(R.id.editText3);
		editText.setText(currentPath.getAbsolutePath());

		listView = (ListView) findViewById(R.id.listView);
		listView.setOnItemClickListener(this);
		updateListView(currentPath, false, false);

		editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean valueToReturn = false;
				if(actionId == EditorInfo.IME_ACTION_GO){
					// The typed path is used as given; a path that cannot be listed is handled by
					// the fallbacks in updateListView.
					currentPath = new File(editText.getText().toString());
					updateListView(currentPath, false, false);
					valueToReturn = true;
				}
				return valueToReturn;
			}

		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_open_file, menu);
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
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Each item is an absolute path taken from getCompleteFiles, which are the adapter's
		// values, not the bare name shown in the row.
		String fileName = (String) listView.getItemAtPosition(position);
		File f = new File(fileName);
		if(f.isDirectory()){
			try {
				// getCanonicalFile resolves ".." and links, so currentPath stays a plain absolute
				// path.
				currentPath = new File(currentPath, f.getName()).getCanonicalFile();
				updateListView(currentPath, false, false);
			} catch (IOException e) {
				Log.e(TAG, "onItemClick IOException: " + e.getMessage());
			}
		}else{
			// Anything that is not a folder counts as a picked script: its path goes back to the
			// caller and the picker closes.
			Intent i = new Intent();
			i.putExtra(EXTRA_FILE_NAME, fileName);
			setResult(RESULT_OK, i);
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean valueToReturn = false;
		// At the storage root or the file system root, back falls through to the default handling
		// and leaves the activity.
		if(keyCode == KeyEvent.KEYCODE_BACK && !(currentPath.equals(Environment.getExternalStorageDirectory())) && currentPath.getParentFile() != null){
			try {
				// Goes up one level, and the listing and path field are refreshed for the parent.
				currentPath = new File(currentPath, "..").getCanonicalFile();
				updateListView(currentPath, false, false);
				valueToReturn = true;
			} catch (IOException e) {
				Log.e(TAG, "onItemClick IOException: " + e.getMessage());
				valueToReturn = super.onKeyDown(keyCode, event);
			}
		}else{
			valueToReturn = super.onKeyDown(keyCode, event);
		}
		return valueToReturn;
	}

	private ArrayList<String> getFiles(File filePath, final boolean hidden, boolean rootExplorer) throws IOException, InterruptedException{
		ArrayList<String> valueToReturn = new ArrayList<String>();

		if(rootExplorer){
			String command = "ls " + RootStream.quote(filePath.getAbsolutePath());
			String files[];
			String output;
			// Starts su and writes the ls command to its standard input; closing stdin ends that
			// input, so the shell exits after running the command.
			Process process = Runtime.getRuntime().exec("su");
			OutputStream stdin = process.getOutputStream();
			stdin.write(command.getBytes());
			stdin.flush();
			stdin.close();
			InputStream stdout = process.getInputStream();
			// Reads the whole output; an empty folder gives no names.
			output = RootStream.readAll(stdout);
			// StringUtils.split drops empty tokens, so a trailing newline adds no blank name.
			files = StringUtils.split(output, '\n');
			// Waits for su to exit only after its output has been read to the end.
			process.waitFor();
			process.destroy();

			for(String filename: files){
				valueToReturn.add(filename);
			}
		}else{
			// listFiles returns null when filePath is not a folder it can read; the loop below
			// then throws, and updateListView retries in root mode.
			File[] files = filePath.listFiles(new FilenameFilter(){
				@Override
				public boolean accept(File dir, String name) {
					// Folders are always listed, other files only if they are shell scripts
					if(new File(dir, name).isDirectory()){
						return hidden || !name.startsWith(".");
					}else{
						// Without hidden, "run.sh" is listed while ".run.sh" and "notes.txt" are
						// not; with hidden, any name ending in .sh passes.
						return hidden ? name.endsWith(".sh") : (!name.startsWith(".") && name.endsWith(".sh"));
					}
				}
			});
			for(File file: files){
				valueToReturn.add(file.getName());
			}
		}
		
		// Uses natural String order, which is case-sensitive, so "Zeta" sorts before "alpha"; the
		// icon, size and path lists rely on this same order.
		Collections.sort(valueToReturn);
		return valueToReturn;
	}
	
	/**
	 * Gives one icon per row in getFiles order: a folder or script image from the file system, or
	 * a neutral image in root mode, where the entry type is not known.
	 */
	private ArrayList<Drawable> getDrawables(File filePath, final boolean hidden, boolean rootExplorer) throws IOException, InterruptedException{
		ArrayList<Drawable> valueToReturn = new ArrayList<Drawable>();
		ArrayList<File> mFiles = new ArrayList<File>();
		if(!rootExplorer){
			ArrayList<String> mFilesString = getFiles(filePath, hidden, false);
			for(String filename: mFilesString){
				mFiles.add(new File(currentPath, filename));
			}
			for(File file: mFiles){
				if(file.isDirectory()){
					valueToReturn.add(getResources().getDrawable(R.drawable.folder));
				}else{
					valueToReturn.add(getResources().getDrawable(R.drawable.shell));
				}
			}
		}else{
			ArrayList<String> mFilesString = getFiles(filePath, hidden, true);
			for(String file: mFilesString){
				Log.i(TAG, file);
				valueToReturn.add(getResources().getDrawable(R.drawable.none));
			}
		}
		return valueToReturn;
	}
	
	/**
	 * Gives one size label per row: "Folder" or a sizeGetter string, or in root mode the name
	 * followed by " (Root)".
	 */
	private ArrayList<String> getSizes(File filePath, final boolean hidden, boolean rootExplorer) throws IOException, InterruptedException{
		ArrayList<String> valueToReturn = new ArrayList<String>();
		ArrayList<File> mFiles = new ArrayList<File>();
		if(!rootExplorer){
			ArrayList<String> mFilesString = getFiles(filePath, hidden, false);
			for(String filename: mFilesString){
				mFiles.add(new File(currentPath, filename));
			}
			for(File file: mFiles){
				if(file.isDirectory()){
					valueToReturn.add("Folder");
				}else{
					valueToReturn.add(sizeGetter(file.length()));
				}
			}
		}else{
			ArrayList<String> mFilesString = getFiles(filePath, hidden, true);
			for(String file: mFilesString){
				valueToReturn.add(file + " (Root)");
			}
		}
		return valueToReturn;
	}
	
	/**
	 * Gives one absolute path per row; these become the adapter values that onItemClick returns,
	 * and root-mode names are joined to currentPath with File.separator.
	 */
	private ArrayList<String> getCompleteFiles(File filePath, final boolean hidden, boolean rootExplorer) throws IOException, InterruptedException{
		ArrayList<String> valueToReturn = new ArrayList<String>();
		ArrayList<File> mFiles = new ArrayList<File>();
		if(!rootExplorer){
			ArrayList<String> mFilesString = getFiles(filePath, hidden, false);
			for(String filename: mFilesString){
				mFiles.add(new File(currentPath, filename));
			}
			for(File file: mFiles){
				valueToReturn.add(file.getAbsolutePath());
			}
		}else{
			ArrayList<String> mFilesString = getFiles(filePath, hidden, true);
			for(String file: mFilesString){
				valueToReturn.add(currentPath.getAbsolutePath() + File.separator + file);
			}
		}
		return valueToReturn;
	}

	/**
	 * Each getter lists the folder again, so one refresh runs four listings, and in root mode
	 * starts su four times.
	 */
	private void updateListView(File f, boolean hidden, boolean rootExplorer){
		try{
			ImagesAdapter adapter = new ImagesAdapter(this, getFiles(f, hidden, rootExplorer), getDrawables(f, hidden, rootExplorer), getSizes(f, hidden, rootExplorer), getCompleteFiles(f, hidden, rootExplorer));
			listView.setAdapter(adapter);
			// The path field is reset to currentPath in all three outcomes, which shows its
			// canonical form after navigation.
			editText.setText(currentPath.getAbsolutePath());
		}catch(Exception e){
			Log.e(TAG, "updateListView() error ocurred: " + e.getMessage());
			try{
				// On failure all four lists are reread with the root listing.
				ImagesAdapter adapter = new ImagesAdapter(this, getFiles(f, hidden, true), getDrawables(f, hidden, true), getSizes(f, hidden, true), getCompleteFiles(f, hidden, true));
				listView.setAdapter(adapter);
				editText.setText(currentPath.getAbsolutePath());
			}catch(Exception e2){
				Log.e(TAG, "updateListView() error ocurred: " + e2.getMessage());
				// The old rows would stand for another folder, so the list is emptied.
				listView.setAdapter(new ImagesAdapter(this, new ArrayList<String>(), new ArrayList<Drawable>(), new ArrayList<String>(), new ArrayList<String>()));
				editText.setText(currentPath.getAbsolutePath());
			}
		}
	}
	
	/**
	 * Formats a byte count with 1024-based units and the full Double.toString text: 500 gives "500
	 * B", 1536 gives "1.5 KB", 1000000 gives "976.5625 KB", and 1048576 gives "1.0 MB".
	 */
	private String sizeGetter(long size){
		String valueToReturn;
		double GB = 1024 * 1024 * 1024;
		double MB = 1024 * 1024;
		double KB = 1024;
		double gb = size/1024.0/1024.0/1024.0;
		double mb = size/1024.0/1024.0;
		double kb = size/1024.0;
		if(size >= GB){
			valueToReturn = Double.toString(gb) + " GB";
		}else if(size >= MB){
			valueToReturn = Double.toString(mb) + " MB";
		}else if(size >= KB){
			valueToReturn = Double.toString(kb) + " KB";
		}else{
			valueToReturn = Long.toString(size) + " B";
		}
		return valueToReturn;
	}

}
