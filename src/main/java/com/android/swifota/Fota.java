/*
 * Lets the user drive a modem's AVMS/FOTA service by sending AT commands through the phone's OEM
 * RIL hook and showing the replies in a scrolling text area. Every request is a four-string array
 * (hook option, line-type code, command, empty). Its reply returns to the single handler
 * `mATCommandStatus`, tagged with a message code chosen per request. Replies tagged
 * RIL_OEM_RIG_FOTA_AT_CMD are shown and parsed line by line, which refreshes the shared
 * preferences, the session flag and the event index. The menu opens FotaPerf to edit those
 * preferences and pushes them back with AT+WDSC/AT+WDSS commands. Unsolicited raw bytes become
 * timestamped indication lines. `mPhone` must be obtained in onCreate before any request method
 * runs.
 */
package com.android.swifota;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncResult;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Toast;

import com.android.internal.telephony.Phone;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Fota extends Activity implements View.OnClickListener {

	/**
	 * Log tag used for every message this activity writes.
	 */
	private static final String TAG = "SWIFOTA";

	/* Message codes used with the OEM hook handler */
	private static final int RIL_OEM_RIG_FOTA_AT_CMD_STRING_ASYNC = 1004;
	/**
	 * A reply under this code makes the handler call SetEvent; SetService is the method that tags
	 * its request with it.
	 */
	private static final int RIL_OEM_RIG_FOTA_AT_CMD_START_SESSION = 1005;
	private static final int RIL_OEM_RIG_FOTA_AT_CMD_SET_SERVICE = 1006;
	/**
	 * Only replies tagged with this code reach RilOemHookATCommandResponseString, so only these
	 * are shown and parsed; STRING_ASYNC replies are dropped by the handler.
	 */
	private static final int RIL_OEM_RIG_FOTA_AT_CMD = 1007;
	private static final int RIL_UNSOL_OEM_HOOK_RAW = 1008;
	/**
	 * Delivered when SIM records load, as registered in onCreate; the handler ignores it, as it
	 * does the power-up event code.
	 */
	private static final int RIL_OEM_RIG_FOTA_AT_CMD_CFG_CHG_COMPLETE_EVT = 1009;
	private static final int RIL_OEM_RIG_FOTA_AT_CMD_CFG_PWR_UP_EVT = 1010;

	/**
	 * Command entry box; it is created hidden and submits on Enter through RunCmd.
	 */
	private AutoCompleteTextView autoATCmd = null;
	/**
	 * Response area. Replies and indications are appended to its text, while RunCmd's
	 * invalid-command message replaces it.
	 */
	private EditText CmdRespText = null;

	private ReflectedPhoneFactory reflectPhoneObj = null;

	private int mSpinnerPosSelected = -1;
	/**
	 * Index sent by SetEvent as AT+WDSI=<value>; an AT+WDSI=? reply overwrites it with the upper
	 * bound of the reported range.
	 */
	private int mIndexValue = 4479;

	/**
	 * First element of every request array built here.
	 */
	private final String AT_COMMAND_OPTION_FOR_OEM_HOOK = "-2";
	/**
	 * Line-type codes for the second element: RunCmd and the AT+WDSS?/AT+WDSC? queries use
	 * MULTI_LINE, all other requests SINGLE_LINE.
	 */
	private final String NO_LINE = "0";
	private final String SINGLE_LINE = "1";
	private final String MULTI_LINE = "2";
	private final String MULTI_VALUE = "3";
	private final String NUMERIC_VALUE = "4";

	/**
	 * Set once in onCreate; every request method dereferences it, so none may run before onCreate
	 * has obtained it.
	 */
	private Phone mPhone = null;
	/**
	 * Empty array, so the autocomplete dropdown offers no suggestions.
	 */
	private final String[] autoViewATList = {};
	/**
	 * Set by SetService/StartService and by +WDSS: 1,1 reply lines, cleared by StopService and
	 * +WDSS: 1,0 lines; while true, Apply settings is refused.
	 */
	private boolean mSessionStarted = false;

	/**
	 * Created during construction on the activity's thread, so all parsing and view updates run
	 * there; every request and both registrations route here by message code.
	 */
	private final Handler mATCommandStatus = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The cast runs before the code is checked, so each message is expected to carry an
			// AsyncResult in obj.
			AsyncResult ar = (AsyncResult) msg.obj;
			switch (msg.what) {
			case RIL_OEM_RIG_FOTA_AT_CMD:
				RilOemHookATCommandResponseString(ar);
				break;
			case RIL_UNSOL_OEM_HOOK_RAW:
				RilUnsolOemHookRawString(ar);
				break;
			case RIL_OEM_RIG_FOTA_AT_CMD_STRING_ASYNC:
				break;
			case RIL_OEM_RIG_FOTA_AT_CMD_SET_SERVICE:
				// Sends the start command, whose reply comes back under START_SESSION.
				SetService();
				break;
			case RIL_OEM_RIG_FOTA_AT_CMD_START_SESSION:
				// Chains the AT+WDSI event index after a start request made by SetService.
				SetEvent();
				break;
			case RIL_OEM_RIG_FOTA_AT_CMD_CFG_CHG_COMPLETE_EVT:
			case RIL_OEM_RIG_FOTA_AT_CMD_CFG_PWR_UP_EVT:
				break;
			default:
				Log.d( TAG, "Unhandled response");
				break;
			}
		}
	};

	/* Bring this activity to the foreground */
	void ToFront() {
		// These flags let the activity's task be brought forward from the unsolicited-indication
		// path, which runs outside any user action.
		Intent bringToForegroundIntent = new Intent(this, Fota.class);
		bringToForegroundIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
		startActivity(bringToForegroundIntent);
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must exist before the findViewById calls below.
		setupView();

		/*
		 * Associate autocompletetextview with array adapter for holding
		 * AT_commands. Allow autocomplete after at least 2 characters are
		 * typed by user.
		 */

		reflectPhoneObj = new ReflectedPhoneFactory();
		// makeDefaultPhones must run before getDefaultPhones. Both only log non-argument failures,
		// which leaves mPhone null; with no phone to drive, the activity then finishes.
		reflectPhoneObj.makeDefaultPhones( getApplicationContext() );

		mPhone = (Phone) reflectPhoneObj.getDefaultPhones( getApplicationContext() );
		// Returning here skips the registrations and queries below, which is why onDestroy checks
		// mPhone before unregistering.
		if (mPhone == null) {
			finish();
			return;
		}
		/*
		 * Install a handler to receive "unsolicited" messages sent by RIL.
		 */
		Log.d( TAG, "Install Unsol handler ");
		// Unsolicited raw OEM data arrives as RIL_UNSOL_OEM_HOOK_RAW and is rendered by
		// RilUnsolOemHookRawString.
		mPhone.setOnUnsolOemHookRaw(mATCommandStatus,
				RIL_UNSOL_OEM_HOOK_RAW, null);
		mPhone
				.registerForSimRecordsLoaded(
						mATCommandStatus, RIL_OEM_RIG_FOTA_AT_CMD_CFG_CHG_COMPLETE_EVT, null);

		/*
		 * Text area that displays the responses.
		 */

		CmdRespText = findViewById(R.id.edit_response);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.cmdtype_array,
						android.R.layout.simple_spinner_item);
		adapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		ArrayAdapter<String> atadapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, autoViewATList);
		autoATCmd = findViewById(R.id.edit_cmdstr);

		autoATCmd.setThreshold(2);
		autoATCmd.setDropDownWidth(400);
		autoATCmd.setDropDownHeight(300);
		autoATCmd.setAdapter(atadapter);
		autoATCmd.setMovementMethod(new ScrollingMovementMethod());
		autoATCmd.setVisibility(View.INVISIBLE);
		autoATCmd.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				/*
				 * Handle only the 'enter' button and ignore all others. Returns
				 * false if key is ignored.
				 */
				if ((event.getAction() == KeyEvent.ACTION_DOWN)
						&& (keyCode == KeyEvent.KEYCODE_ENTER)) {
					// Sends the box's text as an AT command; returning true consumes the Enter
					// key.
					RunCmd();
					return true;
				}
				return false;
			}
		});

		// The three queries are sent without waiting on each other; their replies arrive later on
		// the handler and refresh the stored settings, session flag and event index.
		GetAVMSConfig();
		GetAVMSProfile();
		GetAVMSIndexValue();
	}

	public void ApplyNewSettings()
	{
		// The four setting commands go out in this order, each tagged STRING_ASYNC, so their
		// results are neither shown nor checked.
		UpdatePollTime();
		SetAutoDownload();
		SetAutoInstall();
		SetAVMSProfile();
	}

	@Override
	protected void onDestroy() {
		if (mPhone != null) {
			// Undoes both registrations made in onCreate.
			mPhone.unSetOnUnsolOemHookRaw(mATCommandStatus);
			mPhone.unregisterForSimRecordsLoaded(mATCommandStatus);
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.fota_menu, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		Toast msg;
		
		switch (item.getItemId()) 
		{
		case R.id.menu_settings:
			Intent i = new Intent(this, FotaPerf.class);
			// The profile query's reply rewrites avmsapn and avmsuser asynchronously, possibly
			// after the settings screen is already open.
			GetAVMSProfile();
			startActivity(i);
			break;
		case R.id.apply_settings:
			// Settings are only pushed while no session is believed open.
			if(mSessionStarted)
			{
				msg = Toast.makeText(getApplicationContext(),
						"AVMS already Connected...\n" + "Configuration is not allowed!",
						Toast.LENGTH_LONG);
				msg.setGravity(Gravity.CENTER, 0, 0);
				msg.show();
			}
			else
			{
				ApplyNewSettings();
				msg = Toast.makeText(getApplicationContext(),
						"New Configuration Applied !", Toast.LENGTH_LONG);
				msg.setGravity(Gravity.CENTER, 0, 0);
				msg.show();
			}
			break;
		case R.id.start_service:
			// Sends the index taken from the "AT+WDSI=?" reply, or the initial mIndexValue if no
			// reply has set it yet, ahead of the start request.
			SetEvent();
			StartService();
			// If this reply contains a +WDSS: 1,0 or 1,1 line, mSessionStarted follows the modem's
			// state.
			GetAVMSProfile();
			msg = Toast.makeText(getApplicationContext(),
					"AVMS service started !", Toast.LENGTH_LONG);
			msg.setGravity(Gravity.CENTER, 0, 0);
			msg.show();
			break;
		case R.id.stop_service:
			StopService();
			GetAVMSProfile();
			msg = Toast.makeText(getApplicationContext(),
					"AVMS service stopped !", Toast.LENGTH_LONG);
			msg.setGravity(Gravity.CENTER, 0, 0);
			msg.show();
			break;
		case R.id.menu_about:
			msg = Toast.makeText(getApplicationContext(),
					"\nFOTA Sample App\n", Toast.LENGTH_LONG);
			msg.setGravity(Gravity.CENTER, 0, 0);
			msg.show();
			break;
		default:
			return false;
		}
		return true;
	}

	public void RunCmd() {

		String[] oemhookstring;

		/* get the command(entered in the autocomplete box) into a string */
		String convertedStr = ((EditText) findViewById(R.id.edit_cmdstr))
				.getText().toString().replaceAll("\\s", "");
        // Whitespace is stripped first and the text is then upper-cased, so " at+wdss ? " becomes
        // "AT+WDSS?".
        convertedStr = convertedStr.toUpperCase( );
		int convertedStrLen = convertedStr.length();
		Log.d( TAG, "AT command string: " + convertedStr
				+ "  Length " + convertedStrLen);

		/* Create a string of command strings for the oem_hook api */
		if( convertedStrLen  < 2) {
			// Text shorter than two characters after stripping is rejected without sending
			// anything.
			CmdRespText.setText("---Invalid command---");
		} else {
			// Tagged RIL_OEM_RIG_FOTA_AT_CMD, so a typed query such as AT+WDSC? also updates the
			// stored preferences.
			oemhookstring = new String[] { AT_COMMAND_OPTION_FOR_OEM_HOOK, MULTI_LINE,
				convertedStr, "" };
			mPhone.invokeOemRilRequestStrings(oemhookstring, mATCommandStatus
					.obtainMessage(RIL_OEM_RIG_FOTA_AT_CMD));
		}
	}

	public void UpdatePollTime() {

		String[] oemhookstring;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Defaults to "1" when nothing is stored; the value is inserted as-is, so a stored "30"
		// sends AT+WDSC=3,30.
		String pollValue = prefs.getString("polltime", "1"); 
		oemhookstring = new String[] { AT_COMMAND_OPTION_FOR_OEM_HOOK, SINGLE_LINE,
				"AT+WDSC=3,"+ pollValue, "" };
		mPhone.invokeOemRilRequestStrings(oemhookstring, mATCommandStatus
				.obtainMessage(RIL_OEM_RIG_FOTA_AT_CMD_STRING_ASYNC));
	}

	public void SetAutoDownload() {

		boolean checkBox;
		String[] oemhookstring;
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		checkBox = prefs.getBoolean("autodownload", true);
		oemhookstring = new String[]{AT_COMMAND_OPTION_FOR_OEM_HOOK, SINGLE_LINE, "", ""};
		// A checked box sends 0 and an unchecked one sends 1. LoadAVMSConfig maps a reply of "1"
		// back to false, so the two mappings stay in step.
		if(checkBox)
			oemhookstring[2] = "AT+WDSC=1,0";
		else
			oemhookstring[2] = "AT+WDSC=1,1";
		mPhone.invokeOemRilRequestStrings(oemhookstring, 
		mATCommandStatus.obtainMessage(RIL_OEM_RIG_FOTA_AT_CMD_STRING_ASYNC));
	}

	public void SetAutoInstall() {

		boolean checkBox;
		String[] oemhookstring;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		checkBox = prefs.getBoolean("autoinstall", true);
		oemhookstring = new String[]{AT_COMMAND_OPTION_FOR_OEM_HOOK, SINGLE_LINE, "", ""};
		// Same inverted mapping as SetAutoDownload: checked sends 0, unchecked sends 1.
		if(checkBox)
			oemhookstring[2] = "AT+WDSC=2,0";
		else
			oemhookstring[2] = "AT+WDSC=2,1";
		mPhone.invokeOemRilRequestStrings(oemhookstring, 
		mATCommandStatus.obtainMessage(RIL_OEM_RIG_FOTA_AT_CMD_STRING_ASYNC));
	}


	public void SetAVMSProfile() {

		String[] oemhookstring;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String apn, user, pwd;

		/* Fetch the current values from user preferences */
		apn = prefs.getString("avmsapn", ""); 
		user = prefs.getString("avmsuser", "");
		pwd = prefs.getString("avmspwd", "");

		// Nothing is sent when all three values are empty. An empty user is kept in place when a
		// password follows, so apn "net" with pwd "p" gives "AT+WDSS=0,net,,p".
		if(apn.equals("") && user.equals("") && pwd.equals(""))
			return; 

		oemhookstring = new String[]{AT_COMMAND_OPTION_FOR_OEM_HOOK, SINGLE_LINE, "", ""};
		oemhookstring[2] = "AT+WDSS=0,"+ apn;
		// The user field is written whenever a user or a password exists; apn "net" with user "u"
		// gives AT+WDSS=0,net,u.
		if(user.length()>0 || pwd.length()>0)
			oemhookstring[2] = oemhookstring[2] + "," + user;
		if(pwd.length()>0)
			oemhookstring[2] = oemhookstring[2] + "," + pwd;

		mPhone.invokeOemRilRequestStrings(oemhookstring, 
		mATCommandStatus.obtainMessage(RIL_OEM_RIG_FOTA_AT_CMD_STRING_ASYNC));
	}

	public void GetAVMSProfile() {

		String[] oemhookstring;
		PreferenceManager.getDefaultSharedPreferences(this);

		// Tagged RIL_OEM_RIG_FOTA_AT_CMD, so +WDSS: 0 lines go to LoadAVMSProfile and +WDSS: 1
		// lines set mSessionStarted.
		oemhookstring = new String[]{AT_COMMAND_OPTION_FOR_OEM_HOOK, MULTI_LINE, "AT+WDSS?", ""};
		mPhone.invokeOemRilRequestStrings(oemhookstring, 
				mATCommandStatus.obtainMessage(RIL_OEM_RIG_FOTA_AT_CMD));

	}

	public void GetAVMSConfig() {

		String[] oemhookstring;
		PreferenceManager.getDefaultSharedPreferences(this);

		// Each +WDSC: line of the reply goes to LoadAVMSConfig, refreshing polltime, autodownload
		// and autoinstall.
		oemhookstring = new String[]{AT_COMMAND_OPTION_FOR_OEM_HOOK, MULTI_LINE, "AT+WDSC?", ""};
		mPhone.invokeOemRilRequestStrings(oemhookstring, 
				mATCommandStatus.obtainMessage(RIL_OEM_RIG_FOTA_AT_CMD));

	}

	public void LoadAVMSProfile(String currProfile) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();

		// Expects a field after the first comma. +WDSS: 0,"net","u" splits into "+WDSS: 0",
		// "\"net\"" and "\"u\"", storing net and u. No password is read back.
		String[] param = currProfile.split(",");
		editor.putString("avmsapn", param[1].replaceAll("\"", ""));
		if(param.length > 2)
			editor.putString("avmsuser", param[2].replaceAll("\"", ""));
		// commit writes synchronously, so the values are stored before the handler returns.
		editor.commit();
	}

	public void LoadAVMSConfig(String currConfig) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();

		// "+WDSC: 3,60" splits into "+WDSC: 3" and "60", storing polltime "60".
		String[] param = currConfig.split(",");

		// Tested in the order 3, 2, 1; a line for any other setting number stores nothing but
		// still commits.
		if(param[0].contains("+WDSC: 3"))
			editor.putString("polltime", param[1]);
		else if(param[0].contains("+WDSC: 2"))
		{
			// A reply of 1 means the automatic step is off, matching SetAutoInstall, which sends 1
			// when unchecked.
			if(param[1].equals("1"))
				editor.putBoolean("autoinstall", false);
			else
				editor.putBoolean("autoinstall", true);
		}
		else if(param[0].contains("+WDSC: 1"))
		{
			if(param[1].equals("1"))
				editor.putBoolean("autodownload", false);
			else
				editor.putBoolean("autodownload", true);
		}
		editor.commit();
	}

	public void LoadPDPProfile(String currProfile) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();

		// Splits on whitespace and commas: +WPPP: 1,2,"u","p" gives "+WPPP:", "1", "2", "\"u\"",
		// "\"p\"", so authtype 1, profileid 2, username u and password p.
		String[] param = currProfile.split("\\s|,");
		editor.putString("authtype", param[1]);
		if(param.length > 2)
			editor.putString("profileid", param[2]);
		if(param.length > 3)
			editor.putString("username", param[3].replaceAll("\"", ""));
		if(param.length > 4)
			editor.putString("password", param[4].replaceAll("\"", ""));
		editor.commit();
	}


	public void SetService() {

		// Marks the session open at send time; the reply, tagged START_SESSION, triggers SetEvent.
		mSessionStarted = true;
		String[] oemhookstring = new String[]{AT_COMMAND_OPTION_FOR_OEM_HOOK, SINGLE_LINE, "AT+WDSS=1,1", ""};
		mPhone.invokeOemRilRequestStrings(oemhookstring, 
				mATCommandStatus.obtainMessage(RIL_OEM_RIG_FOTA_AT_CMD_START_SESSION));
	}

	public void StartService() {

		mSessionStarted = true;
		// Same command as SetService, but the reply is tagged RIL_OEM_RIG_FOTA_AT_CMD, so it is
		// shown instead of chaining SetEvent.
		String[] oemhookstring = new String[]{AT_COMMAND_OPTION_FOR_OEM_HOOK, SINGLE_LINE, "AT+WDSS=1,1", ""};
		mPhone.invokeOemRilRequestStrings(oemhookstring, 
				mATCommandStatus.obtainMessage(RIL_OEM_RIG_FOTA_AT_CMD));

	}

	public void StopService() {

		// Cleared when the command is sent, not when the modem answers.
		mSessionStarted = false;
		String[] oemhookstring = new String[]{AT_COMMAND_OPTION_FOR_OEM_HOOK, SINGLE_LINE, "AT+WDSS=1,0", ""};
		mPhone.invokeOemRilRequestStrings(oemhookstring, 
				mATCommandStatus.obtainMessage(RIL_OEM_RIG_FOTA_AT_CMD));
	}

	public void SetEvent() {

		// Uses whatever mIndexValue holds at call time; the reply is dropped by the handler.
		String[] oemhookstring = new String[]{AT_COMMAND_OPTION_FOR_OEM_HOOK, SINGLE_LINE, "AT+WDSI=" + mIndexValue, ""};
		mPhone.invokeOemRilRequestStrings(oemhookstring, 
				mATCommandStatus.obtainMessage(RIL_OEM_RIG_FOTA_AT_CMD_STRING_ASYNC));
	}

	/**
	 * The reply is parsed in RilOemHookATCommandResponseString to set mIndexValue.
	 */
	public void GetAVMSIndexValue() {

		String[] oemhookstring = new String[]{AT_COMMAND_OPTION_FOR_OEM_HOOK, SINGLE_LINE, "AT+WDSI=?", ""};
		// This tag is the only path that reaches the "+WDSI: (" parser.
		mPhone.invokeOemRilRequestStrings(oemhookstring, 
				mATCommandStatus.obtainMessage(RIL_OEM_RIG_FOTA_AT_CMD));
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// Only logs the clicked view; no click sends a request.
		Log.d( TAG, "onClick(View " + v + ", id " + id + ")...");
	}

	private void setupView() {
		setContentView(R.layout.swifota);
		setTitle(R.string.fota_title);
	}

	/**
	 * Shows the AT command response and updates the stored settings from it.
	 * 
	 * @param ar
	 *            result of the OEM hook request.
	 */
	private void RilOemHookATCommandResponseString(AsyncResult ar) {
		Log.d( TAG, "Received AT command response");
		String oemResponseString[] = new String[2];
		String str = new String("");

		// An exception is appended, but any result also present is still processed below.
		if (ar.exception != null) {
			Log.d( TAG, "Exception:" + ar.exception);
			str += "Exception:" + ar.exception + "\n\n";
			CmdRespText.setText(CmdRespText.getText() + str);
		}

		if (ar.result != null) {
			int counter = 0;
			oemResponseString = (String[]) ar.result;
			String showStr = new String("");
			int sizeStr = oemResponseString.length;

			// Element 0 is neither shown nor parsed; each later line is appended with CRLF and
			// matched against the known reply prefixes.
			for(counter = 1; counter < sizeStr; counter++)
			{
				Log.d( TAG, "oemResponseString [" + oemResponseString[counter] + "]");
				showStr = showStr.concat(oemResponseString[counter]);
				showStr =  showStr + "\r\n";

				Log.d( TAG, "showStr: " + showStr);

				// The first matching test wins, so +WDSS: 0 lines are handled before the
				// session-state checks.
				if(oemResponseString[counter].contains("+WDSS: 0"))
					LoadAVMSProfile(oemResponseString[counter]);
				else if(oemResponseString[counter].contains("+WDSS: 1,0"))
				{
					mSessionStarted = false;
				}
				else if(oemResponseString[counter].contains("+WDSS: 1,1"))
					mSessionStarted = true;
				else if(oemResponseString[counter].contains("+WDSC:"))
					LoadAVMSConfig(oemResponseString[counter]);
				else if(oemResponseString[counter].startsWith("+WPPP:"))
					LoadPDPProfile(oemResponseString[counter]);
				else if(oemResponseString[counter].startsWith("+WDSI: ("))
				{
					// For "+WDSI: (1-200)" the split gives "+WDSI: (1" and "200", so mIndexValue
					// becomes 200.
					String[] tokens = oemResponseString[counter].split("-|\\)");
					mIndexValue = Integer.parseInt(tokens[1]);
				}
			}
			// All shown lines are appended in one update after the loop.
			CmdRespText.setText(CmdRespText.getText() + showStr); 
		}
		GotoBottom();
	}

	/**
	 * Copies len bytes starting at sourceArray[index]; index 2 with len 10 takes bytes 2 through
	 * 11.
	 */
	private byte[] copyBytes( byte[] sourceArray, int index, int len ) {

		byte[] Destarray = new byte[ len ];
		int j =0;

		for( int i = index; i < len+index; i++)
		{
			Destarray[j++] = sourceArray[i];
		}

		return Destarray;
	}

	/**
	 * Used to scroll to bottom for newly displayed responses.
	 */
	private void GotoBottom() {
		// Posted to the view's queue, so it runs after the current handler message has finished
		// updating the text.
		CmdRespText.post(new Runnable() {
			public void run() {
				int y = CmdRespText.getLineCount();
				// Keeps the last ten lines in view: 25 lines scrolls to 15 line heights, and ten
				// or fewer lines leave the view unmoved.
				if (y > 10) {
					y -= 10;
					CmdRespText.scrollTo(0, y * CmdRespText.getLineHeight());
				}
			}
		});
	}

	/**
	 * Shows an unsolicited FOTA indication with a timestamp.
	 * 
	 * @param ar
	 *            raw unsolicited data from RIL.
	 */
	private void RilUnsolOemHookRawString(AsyncResult ar) {

		// Byte 0 marks a FOTA indication and byte 1 indexes indication_array.
		byte[] first = (byte[]) ar.result;
		String indication_string[] = this.getResources().getStringArray(
				R.array.indication_array);
		Calendar c = Calendar.getInstance();
		Log.d( TAG, "Current time => " + c.getTime());

		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String formattedDate = df.format(c.getTime());
		String showStr = new String("");

		Log.d( TAG, "Date :" + formattedDate);

		// Payloads whose first byte is not 0x07 add no text and do not raise the activity.
		if (first[0] == 0x07) {
			int ind_index = first[1];
			Log.d( TAG, "Received FOTA indications : "
					+ ind_index);

			// Indexes outside 0 to 25 add no label, but the timestamp is still appended.
			if (ind_index >= 0 && ind_index <= 25) {
				showStr = indication_string[ind_index];
				showStr = showStr + "\r\n";
			}

			// Indications 9 and 0x12 (18) append ten more bytes after the two header bytes,
			// decoded with the platform default charset.
			if ((ind_index == 0x09) || (ind_index == 0x12))
			{
				byte[] updatedresp = copyBytes(first, 2, 10);
				String decoded = new String(updatedresp);
				showStr = showStr + decoded;
				showStr = showStr + "\n";
			}

			CmdRespText.setText(CmdRespText.getText() + showStr
					+ formattedDate + "\n");
			GotoBottom();

			/* Raise the app to top of all other apps */ 
			ToFront();
		}
	}

	/**
	 * Reaches the internal PhoneFactory through the context's class loader and calls its static
	 * methods with a null receiver.
	 */
	public class ReflectedPhoneFactory {
		public Object getDefaultPhones(Context myContext)
				throws IllegalArgumentException {
			Class PhoneFactory;
			Method get;
			Object ret = null;
			try {
				PhoneFactory = myContext.getClassLoader().loadClass(
						"com.android.internal.telephony.PhoneFactory");
				get = PhoneFactory.getMethod("getDefaultPhone",
						(Class[]) null);
				// Static call with no arguments; any failure other than IllegalArgumentException
				// leaves ret null.
				ret = get.invoke(null, (Object[]) null);
			}
			catch (IllegalArgumentException iAE) {
				// Only IllegalArgumentException propagates; every other failure is logged and
				// swallowed.
				throw iAE;
			}
			catch (Exception e) {
				Log.e( TAG, "getDefaultPhone", e);
			}
			return ret;
		}

		public void makeDefaultPhones(Context myContext)
				throws IllegalArgumentException {
			Class PhoneFactory;
			Method get;
			try {
				PhoneFactory = myContext.getClassLoader().loadClass(
						"com.android.internal.telephony.PhoneFactory");
				Class[] paramTypes = { Context.class };
				// Looks up makeDefaultPhone(Context) and invokes it statically with the given
				// context.
				get = PhoneFactory.getMethod("makeDefaultPhone", paramTypes);
				Object[] params = { myContext };
				get.invoke(null, params);
			}
			catch (IllegalArgumentException iAE) {
				throw iAE;
			}
			catch (Exception e) {
				Log.e( TAG, "makeDefaultPhones", e);
			}
		}
	}
}
