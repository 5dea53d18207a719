/*
 * Runs typed commands in a root shell through RootTools and shows their output as a scrolling
 * console. Pressing Go in the input field echoes the command, queues it as many times as the
 * second field says, and stores it in commandHistory. The prev and next buttons walk that history
 * through commandIndex. The back key follows the PREF_CLOSE preference, and one mode posts an
 * ongoing notification whose Close action reopens this activity with EXTRA_KILL_APP. A timer
 * checks for that extra every 100 ms and ends the process when it is set.
 */
package com.welnetia.surootcommand;

import static com.welnetia.surootcommand.Constants.*;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.stericson.RootTools.RootTools;
import com.stericson.RootTools.execution.Command;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements TextView.OnEditorActionListener {
	
	private EditText editText;
	private TextView textView;
	/**
	 * Position in commandHistory shown in the input; it equals the history size when the user is
	 * past the newest entry, which leaves the field empty.
	 */
	private int commandIndex = 0;
	private ArrayList<String> commandHistory;
	private SharedPreferences preferences;
	/**
	 * Non-null only after the notification mode of the back key has run; onDestroy checks it.
	 */
	private NotificationCompat.Builder builder;
	private Timer timer;
	private static final String TAG = "Su / Root Command";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		// Runs on the timer's own thread, so the task switches to the UI thread before it reads
		// the intent and uses the notification manager.
		timer = new Timer();
		TimerTask timerTask = new TimerTask() {

			@Override
			public void run() {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if(getIntent().getExtras() != null && getIntent().getExtras().getBoolean(EXTRA_KILL_APP)){
							NotificationManager notificationManager = (NotificationManager) MainActivity.this.getSystemService(NOTIFICATION_SERVICE);
							notificationManager.cancel(0);
							// Notification 0 is the one posted in onKeyDown, and it is removed
							// before the process is killed.
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					}

				});
			}

		};
		// Checks every 100 ms after a first delay of 100 ms, until onDestroy cancels the timer.
		timer.scheduleAtFixedRate(timerTask, 100, 100);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		commandHistory = new ArrayList<String>();
		editText = (EditText) findViewById(R.id.editText);
		textView = (TextView) findViewById(R.id.textView);
		// printConsole puts a newline before its text, so the console starts with two line breaks.
		printConsole("\n");

		if(!RootTools.isRootAvailable()){
			printConsole(this.getResources().getString(R.string.no_root));
		}

		editText.setOnEditorActionListener(this);
		setStatus(getResources().getString(R.string.index,  "/"), false);

		// When this is set, the console is replaced by a prompt line, which also drops any no-root
		// message printed above.
		if(preferences.getBoolean(PREF_CLEAR_STARTUP, false)){
			textView.setText("> su");
		}
		
		// Only a family other than the default "Courier New" is applied, and only to the input
		// field.
		if(!preferences.getString(PREF_FONT_FAMILY, "Courier New").equals("Courier New")){
			editText.setTypeface(Typeface.create(preferences.getString(PREF_FONT_FAMILY, "Courier New"), Typeface.NORMAL));
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean valueToReturn = true;
		int id = item.getItemId();

		if (id == R.id.action_about) {
			Intent i = new Intent(this, AboutActivity.class);
			startActivity(i);
		}else if (id == R.id.action_clear) {
			textView.setText(null);
		}else if (id == R.id.action_shell_creator) {
			Intent i = new Intent(this, ShellCreatorActivity.class);
			startActivity(i);
		}else if (id == R.id.action_settings) {
			Intent i = new Intent(this, PreferenceSettings.class);
			startActivity(i);
		}else{
			valueToReturn =  super.onOptionsItemSelected(item);
		}

		return valueToReturn;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean valueToReturn = false;
		ScrollView scroll = (ScrollView) findViewById(R.id.scrollView);
		// The repeat count comes from a second field; empty or non-numeric text gives 0, which
		// prints the no_valid message instead of running the command.
		EditText et = (EditText) findViewById(R.id.editText2);
		int times;
		try {
			times = Integer.parseInt(et.getText().toString());
		} catch (NumberFormatException e) {
			times = 0;
		}

		if(actionId == EditorInfo.IME_ACTION_GO){
			printConsole("> " + editText.getText().toString() + "\n");
			scroll.fullScroll(View.FOCUS_DOWN);
			if(RootTools.isAccessGiven()){
				if(times > 0){
					// Each pass queues a separate Command with id 0 on the same root shell; for
					// example, a count of 3 runs the command three times and prints "Command
					// completed" after each run.
					for (int i = 1; i <= times; i++) {
						setStatus(getResources().getString(R.string.executing), true);
						Command command = new Command(0, editText.getText().toString()){

							@Override
							public void commandOutput(int id, String line) {
								printConsole(line);
								// The posted scroll runs after the pending layout pass, so it
								// reaches the text just appended; the direct call below scrolls at
								// once with the current layout.
								scroll.post(new Runnable() {

									@Override
									public void run() {
										scroll.fullScroll(View.FOCUS_DOWN);
									}

								});
								scroll.fullScroll(View.FOCUS_DOWN);
								// With PREF_INPUT_BLOCK on, which is the default, input stays
								// disabled while output lines arrive, until commandCompleted
								// enables it again.
								editText.setEnabled(!preferences.getBoolean(PREF_INPUT_BLOCK, true));
							}

							@Override
							public void commandTerminated(int id, String reason) {
								scroll.post(new Runnable() {

									@Override
									public void run() {
										scroll.fullScroll(View.FOCUS_DOWN);
									}

								});
								scroll.fullScroll(View.FOCUS_DOWN);
							}

							@Override
							public void commandCompleted(int id, int exitCode) {
								printConsole("\nCommand completed\n");
								scroll.post(new Runnable() {

									@Override
									public void run() {
										scroll.fullScroll(View.FOCUS_DOWN);
									}

								});
								scroll.fullScroll(View.FOCUS_DOWN);
								setStatus(MainActivity.this.getResources().getString(R.string.completed), false);
								editText.setEnabled(true);
							}
						};
						try {
							// getShell(true) asks for a root shell; if getting it or adding the
							// command fails, the exception text goes to the console and the status
							// goes back to completed.
							RootTools.getShell(true).add(command);
							scroll.post(new Runnable() {

								@Override
								public void run() {
									scroll.fullScroll(View.FOCUS_DOWN);
								}

							});
							scroll.fullScroll(View.FOCUS_DOWN);
						} catch (Exception e) {
							Log.e(TAG, "Unable to run the command: " + e.getMessage());
							printConsole(e.toString());
							setStatus(getResources().getString(R.string.completed), false);
						}
					}
				}else{
					printConsole(getResources().getString(R.string.no_valid));
				}
			}else{
				printConsole(getResources().getString(R.string.no_granted));
				scroll.post(new Runnable() {

					@Override
					public void run() {
						scroll.fullScroll(View.FOCUS_DOWN);
					}

				});
				scroll.fullScroll(View.FOCUS_DOWN);
			}
			scroll.post(new Runnable() {

				@Override
				public void run() {
					scroll.fullScroll(View.FOCUS_DOWN);
				}

			});
			scroll.fullScroll(View.FOCUS_DOWN);
			// The command is stored even when it did not run; the index moves one past the newest
			// entry, so next is disabled and prev is enabled.
			commandHistory.add(editText.getText().toString());
			Button nextButton = (Button) findViewById(R.id.button2);
			nextButton.setEnabled(false);
			commandIndex = commandHistory.size();
			Button prevButton = (Button) findViewById(R.id.button);
			prevButton.setEnabled(true);
			// The status label follows the folder from the typed text only: "cd" alone or "cd .."
			// shows "?", while "cd /sdcard" shows "/sdcard" through substring(3).
			if(editText.getText().toString().startsWith("cd")){
				if(editText.getText().toString().startsWith("cd ..") || editText.getText().toString().length() < 3){
					setStatus(getResources().getString(R.string.index, "?"), false);
				}else{
					setStatus(getResources().getString(R.string.index, editText.getText().toString().substring(3)), false);
				}
			}
			editText.setText(null);
			valueToReturn = true;
		}

		return valueToReturn;
	}
	
	/**
	 * Adds a newline and then the text, so each call starts a new line; the whole console string
	 * is rebuilt each time.
	 */
	private void printConsole(String text){
		textView.setText(textView.getText() + "\n" + text);
	}

	/**
	 * Steps back one entry; for example, with two commands and the index at 2, it shows the second
	 * command at index 1 and enables next. Reaching index 0 disables prev.
	 */
	public void goToPrev(View prevButton){
		Button nextButton = (Button) findViewById(R.id.button2);
		commandIndex--;
		editText.setText(commandHistory.get(commandIndex));
		if(commandIndex == 0){
			prevButton.setEnabled(false);
		}
		if(commandIndex != commandHistory.size()){
			nextButton.setEnabled(true);
		}else{
			nextButton.setEnabled(false);
		}
	}

	/**
	 * Steps forward; when the index reaches the history size, get throws and the catch leaves the
	 * field empty, and next is disabled there. For example, size 2 and index 1 give index 2 and a
	 * blank input.
	 */
	public void goToNext(View nextButton){
		Button prevButton = (Button) findViewById(R.id.button);
		try{
			commandIndex++;
			editText.setText(commandHistory.get(commandIndex));
		}catch(Exception e){
			editText.setText(null);
		}
		if(commandIndex == commandHistory.size()){
			nextButton.setEnabled(false);
		}
		if(commandIndex != 0){
			prevButton.setEnabled(true);
		}else{
			prevButton.setEnabled(false);
		}
	}

	/**
	 * The progress bar shows only while a command runs; INVISIBLE keeps its space in the layout.
	 */
	private void setStatus(String text, boolean show){
		TextView tv = (TextView) findViewById(R.id.textView3);
		tv.setText(text);
		ProgressBar pb = (ProgressBar) findViewById(R.id.progressBar);
		pb.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean valueToReturn = false;
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// PREF_CLOSE defaults to ENTRY_CLOSE_APP, which falls through to the platform's
			// default back handling.
			if(preferences.getString(PREF_CLOSE, ENTRY_CLOSE_APP).equals(ENTRY_BACKGROUND)){
				// Going to the home screen leaves this activity and its console alive in the
				// background.
				Intent startMain = new Intent(Intent.ACTION_MAIN);
				startMain.addCategory(Intent.CATEGORY_HOME);
				startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(startMain);
				valueToReturn = true;
			}else if(preferences.getString(PREF_CLOSE, ENTRY_CLOSE_APP).equals(ENTRY_BACKGROUND_NOTIFICATION)){
				Intent activityIntent = new Intent(this, MainActivity.class);
				activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Intent killAppIntent = new Intent(this, MainActivity.class);
				killAppIntent.putExtra(EXTRA_KILL_APP, true);
				// Clearing the running MainActivity lets a new one receive EXTRA_KILL_APP.
				killAppIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// Request codes 0 and 1 keep the two pending intents apart, because both target
				// MainActivity and their extras alone do not tell them apart.
				PendingIntent activityPendingIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_CANCEL_CURRENT);
				PendingIntent killAppPendingIntent = PendingIntent.getActivity(this, 1, killAppIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				Bitmap largeIcon = BitmapFactory.decodeResource(MainActivity.this.getResources(), R.mipmap.ic_launcher);
				builder = new NotificationCompat.Builder(this);
				builder.setSmallIcon(R.mipmap.ic_launcher);
				builder.setLargeIcon(largeIcon);
				// Ongoing and not auto-cancelled, so the notification stays until one of the
				// cancel(0) calls removes it.
				builder.setOngoing(true);
				builder.setAutoCancel(false);
				builder.setTicker(this.getResources().getText(R.string.app_name));
				builder.setContentTitle(this.getResources().getText(R.string.app_name));
				builder.setContentText(this.getResources().getText(R.string.app_name));
				builder.setContentIntent(activityPendingIntent);
				builder.addAction(R.drawable.ic_action_remove, this.getResources().getText(R.string.close), killAppPendingIntent);
		        
				NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				// Id 0 matches the cancel(0) calls in the timer task and in onDestroy.
				notificationManager.notify(0, builder.build());
				Intent startMain = new Intent(Intent.ACTION_MAIN);
				startMain.addCategory(Intent.CATEGORY_HOME);
				startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(startMain);
				valueToReturn = true;
			}else{
				valueToReturn = super.onKeyDown(keyCode, event);
			}
		}else{
			valueToReturn = super.onKeyDown(keyCode, event);
		}
		return valueToReturn;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the polling thread so that it does not outlive the activity.
		timer.cancel();
		// A builder exists only once the notification mode has been used; destroying the activity
		// then also removes the notification and ends the process, unless it is only recreated
		// for a configuration change such as a rotation.
		if(builder != null && !isChangingConfigurations()){
			NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			notificationManager.cancel(0);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}

}
