/*
 * Shared keys and codes: intent extra names, preference keys together with the values stored under
 * PREF_CLOSE, and activity request codes.
 */
package com.welnetia.surootcommand;

public interface Constants {
	
	/**
	 * Carries the chosen file path back from the file pickers to their caller in the result intent.
	 */
	public static final String EXTRA_FILE_NAME = "com.welnetia.surootcommand.extras.EXTRA_FILE_NAME";
	public static final String PREF_FONT_FAMILY = "pref_fontfamily";
	/**
	 * Set true on the intent behind the notification's Close action; MainActivity ends the process
	 * when it finds this flag.
	 */
	public static final String EXTRA_KILL_APP = "com.welnetia.surootcommand.extras.EXTRA_KILL_APP";
	/**
	 * String values stored under PREF_CLOSE that choose the back key behaviour: "0" uses default
	 * handling, "1" goes to the home screen, "2" also posts an ongoing notification.
	 */
	public static final String ENTRY_CLOSE_APP = "0";
	public static final String ENTRY_BACKGROUND = "1";
	public static final String ENTRY_BACKGROUND_NOTIFICATION = "2";
	public static final String PREF_CLOSE = "pref_close";
	public static final String PREF_INPUT_BLOCK = "pref_input_block";
	public static final String PREF_CLEAR_STARTUP = "pref_clear";
	public static final String PREF_SHELL = "pref_shell";
	
	public static final int REQUEST_OPEN_FILE = 1000;
	public static final int REQUEST_SAVE_FILE = 2000;

}
