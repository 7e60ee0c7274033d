/*
 * Runs one allowlisted network shell command at a time, or opens a settings screen chosen by a
 * shortcut key, and reports outcomes through Result objects that the caller polls for.
 * onExecuteStart either starts a process or fires an Intent. onCheckExecuted then first hands out
 * any result queued by a failed start, and otherwise reads process output chunk by chunk until the
 * process exits or 60 seconds pass. The fields mCommandProcess, mCommandResultStream,
 * mCommandResult, mCommandStartTime and mPendingResult carry this state between calls, and a
 * non-null mCommandProcess blocks any new command.
 */
package jp.co.telvezo.oru.peer;

import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.lanretix.android.remotesupport.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class Command {

	private static final String TAG = "Command";
	/**
	 * Milliseconds of uptime measured from mCommandStartTime; 60000 is 60 seconds.
	 */
	private static final long TIMEOUT = 60000;

	private final Context mContext;
	/**
	 * Fixed at construction; shortcut intents get FLAG_ACTIVITY_NEW_TASK only when this is true,
	 * because Android requires that flag to start an activity from a non-activity context.
	 */
	private final boolean mContextIsService;
	private final ICallback mCallback;

	/**
	 * Gathers output across polls and is emptied whenever a command ends, so one command's output
	 * never leaks into the next.
	 */
	private final StringBuilder mCommandResult = new StringBuilder();
	/**
	 * Reused read buffer, so each poll takes at most 1024 bytes; 3000 bytes of output need at
	 * least three polls with data before the exit can be seen.
	 */
	private final byte[] mCommandResultAtOnce = new byte[1024];
	private Process mCommandProcess = null;
	private InputStream mCommandResultStream = null;

	/**
	 * Set by onExecuteStart when a command is refused or fails to start, handed out once by
	 * onCheckExecuted, then cleared.
	 */
	private Result mPendingResult = null;
	private long mCommandStartTime = 0;

	/**
	 * Maps each shortcut key to a three-element array: a kind, then either two action strings for
	 * "ACTION" or a package and class name for any other kind.
	 */
	private final Hashtable<String, String[]> mShortcutHashtable = new Hashtable<String, String[]>();

	public interface ICallback {
		void onExecuteStarted();
		void onExecuteFinished();
		void onShortcutExecuted();
	}

	/**
	 * Both arguments are required; the shortcut table is filled once here for the running SDK
	 * level.
	 */
	public Command(Context context, ICallback callback) {
		if (context == null) {
			throw new IllegalArgumentException("context must be not null.");
		}
		if (callback == null) {
			throw new IllegalArgumentException("callback must be not null.");
		}
		mContext = context;
		mCallback = callback;
		mContextIsService = (context instanceof Service);
		initializeShortcutHashtable();
	}

	void onInitialized() {
	}

	void onClosed() {
	}

	Version onGetVersion() {
		return new Version("8.0", 393216006);
	}

	/**
	 * With isCommand true, the text is split on single spaces and only the first word is checked
	 * against the allowlist; "ping -c 3 host" passes because its first word is "ping". A refused
	 * command queues an error-code-0, exit -1 result and never calls onExecuteStarted. With
	 * isCommand false, the text is a shortcut key and failures are only logged.
	 */
	void onExecuteStart(String command, boolean isCommand) {
		if (isCommand == true) {
			if (isCommandPermitted(command.split(" ")[0]) == false) {
				mPendingResult = new Result(0, -1, true, mContext.getString(R.string.command_not_permitted));
				return;
			}
			mCallback.onExecuteStarted();
			if (mCommandProcess != null) {
				Log.e(TAG, String.format("command is still runnning. ignore '%s'.", command));
				mPendingResult = new Result(-1, -1, true, "");
				return;
			}
			// No shell parses the arguments, so quotes are passed literally and two adjacent
			// spaces yield an empty argument.
			ProcessBuilder processBuilder = new ProcessBuilder(command.split(" "));
			// Error output joins the result, so it is read too and cannot fill its pipe.
			processBuilder.redirectErrorStream(true);
			try {
				mCommandProcess = processBuilder.start();
				mCommandResultStream = mCommandProcess.getInputStream();
				// Timeout is counted from here, not from the first poll.
				mCommandStartTime = SystemClock.uptimeMillis();
			} catch (IOException e) {
				Log.e(TAG, e.toString());
				// Error code -1 marks a start failure, in contrast to the 0 used for refused,
				// finished and timed-out commands.
				mPendingResult = new Result(-1, -1, true, "");
				return;
			}
		} else {
			Log.i(TAG, String.format("onExecuteStart(%s, %s)", command, String.valueOf(isCommand)));
			// Fires before the key is looked up, so it is reported even for an unknown key.
			mCallback.onShortcutExecuted();
			try {
				// An unknown key makes the table lookup return null, and indexing it throws the
				// NullPointerException caught below.
				Intent intent = createShortcutIntent(command);
				mContext.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				Log.e(TAG, "startActivity():" + e);
			} catch (NullPointerException e) {
				Log.e(TAG, e.toString());
			} catch (Exception e) {
				Log.e(TAG, e.toString());
			}
		}
	}

	/**
	 * Returns null while a command is still running and has nothing to report, so the caller keeps
	 * polling. A queued result always wins, so a refused or failed start is reported before any
	 * other state. With no process running, the fixed intent-path result comes back.
	 */
	Result onCheckExecuted() {
		Result result = mPendingResult;
		if (result != null) {
			mPendingResult = null;
			return result;
		}
		if (mCommandProcess != null) {
			return onCheckExecutedForCommand();
		} else {
			return onCheckExecutedForIntent();
		}
	}

	/**
	 * Does one non-blocking step per call: read available bytes, or detect exit, or detect
	 * timeout. available() guards the read so the poll never waits on the pipe, and exit is
	 * checked only on a poll that read nothing, so output still waiting is collected before the
	 * exit is reported.
	 */
	private Result onCheckExecutedForCommand() {
		int len = 0;
		try {
			if (mCommandResultStream.available() > 0) {
				len = mCommandResultStream.read(mCommandResultAtOnce);
			}
		} catch (IOException e) {
			Log.e(TAG, "failed to read command result." + e.toString());
			// The command ends here, as on a timeout, so the next one can start afresh.
			String strCommandResult = mCommandResult.toString();
			mCommandResult.delete(0, mCommandResult.length());
			mCommandProcess.destroy();
			mCommandProcess = null;
			mCommandResultStream = null;
			mCallback.onExecuteFinished();
			return new Result(0, 0, true, strCommandResult);
		}
		if (len > 0) {
			// Bytes are decoded with the platform default charset.
			String substr = new String(mCommandResultAtOnce, 0, len);
			mCommandResult.append(substr);
		} else if (isCommandProcessTerminated() == true) {
			// The process exit value becomes the result's exit code, with error code 0 and all
			// collected output as text.
			int exitValue = mCommandProcess.exitValue();
			String strCommandResult = mCommandResult.toString();
			if (mCommandResult.length() > 0) {
				mCommandResult.delete(0, mCommandResult.length());
			}
			// With mCommandProcess cleared, later polls fall through to onCheckExecutedForIntent
			// and the next command can start. destroy() also closes the process's streams.
			mCommandProcess.destroy();
			mCommandProcess = null;
			mCommandResultStream = null;
			mCallback.onExecuteFinished();
			return new Result(0, exitValue, true, strCommandResult);
		} else {
			// Example: started at uptime 1000 ms, a poll at 61001 ms with no data and a live
			// process ends here; output gathered so far is dropped and the text becomes the
			// timeout message with exit code -1.
			if (SystemClock.uptimeMillis() > mCommandStartTime + TIMEOUT) {
				if (mCommandResult.length() > 0) {
					mCommandResult.delete(0, mCommandResult.length());
				}
				mCommandProcess.destroy();
				try {
					mCommandResultStream.close();
				} catch (IOException e) {
					Log.e(TAG, "failed to close mCommandResultStream." + e.toString());
				}
				mCommandProcess = null;
				mCommandResultStream = null;
				mCallback.onExecuteFinished();
				return new Result(0, -1, true, mContext.getString(R.string.command_result_timeout));
			}
		}
		return null;
	}

	/**
	 * Used whenever no process is running and nothing is queued, such as after a shortcut, and
	 * always gives the same fixed result.
	 */
	private Result onCheckExecutedForIntent() {
		Log.i(TAG, "onCheckExecuted()");
		return new Result(0, 0, true, "result test");
	}

	/**
	 * Process.exitValue() throws IllegalThreadStateException while the process is alive, which is
	 * how a running process is told apart; a null process counts as finished.
	 */
	private boolean isCommandProcessTerminated() {
		if (mCommandProcess == null) {
			return true;
		}
		try {
			mCommandProcess.exitValue();
			return true;
		} catch (IllegalThreadStateException e) {
			return false;
		}
	}

	/**
	 * The exception named here is what an unknown key produces, since the null array is indexed.
	 */
	private Intent createShortcutIntent(String key) throws NullPointerException {
		String[] definition = mShortcutHashtable.get(key);
		Intent intent = null;
		if (definition[0].equals("ACTION")) {
			// The action passed here is then replaced by the third element through setAction, so
			// the third element is the action actually sent.
			intent = new Intent(definition[1]);
			if (mContextIsService == true) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
			}
			intent.setAction(definition[2]);
		} else {
			// Any kind other than "ACTION" (the table uses "CATEGORY") builds an explicit MAIN
			// intent naming the package in the second element and the class in the third.
			intent = new Intent(Intent.ACTION_MAIN);
			if (mContextIsService == true) {
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY);
			}
			intent.setClassName(definition[1], definition[2]);
		}
		return intent;
	}

	private void initializeShortcutHashtable() {
		// Build.VERSION.SDK is a string, so it is parsed before comparing with the version codes.
		int sdkInt = Integer.parseInt(Build.VERSION.SDK);
		// All three tables hold the same 14 keys and differ only for LanguageSettings and
		// VoiceInputOutputSettings: from O on they use settings actions, from HONEYCOMB up to O
		// both open one explicit activity, and below HONEYCOMB each has its own activity.
		if (sdkInt >= Build.VERSION_CODES.O) {
			mShortcutHashtable.put("[ANDROID]WirelessSettings", new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.WIRELESS_SETTINGS"});
			mShortcutHashtable.put("[ANDROID]CallFeaturesSetting", new String[] { "CATEGORY", "com.android.phone", "com.android.phone.CallFeaturesSetting"});
			mShortcutHashtable.put("[ANDROID]SoundSettings", new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.SOUND_SETTINGS"});
			mShortcutHashtable.put("[ANDROID]DisplaySettings", new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.DISPLAY_SETTINGS"});
			mShortcutHashtable.put("[ANDROID]SecuritySettings", new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.SECURITY_SETTINGS"});
			mShortcutHashtable.put("[ANDROID]ApplicationSettings", new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.APPLICATION_SETTINGS"});
			mShortcutHashtable.put("[ANDROID]ManageAccountsSettings", new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.SYNC_SETTINGS"});
			mShortcutHashtable.put("[ANDROID]PrivacySettings", new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.PRIVACY_SETTINGS"});
			mShortcutHashtable.put("[ANDROID]Memory", new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.INTERNAL_STORAGE_SETTINGS"});
			mShortcutHashtable.put("[ANDROID]LanguageSettings", new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.LOCALE_SETTINGS"});
			mShortcutHashtable.put("[ANDROID]VoiceInputOutputSettings", new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.VOICE_INPUT_SETTINGS"});
			mShortcutHashtable.put("[ANDROID]AccessibilitySettings", new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.ACCESSIBILITY_SETTINGS"});
			mShortcutHashtable.put("[ANDROID]DateTimeSettings", new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.DATE_SETTINGS"});
			mShortcutHashtable.put("[ANDROID]DeviceInfoSettings", new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.DEVICE_INFO_SETTINGS"});
		} else if (sdkInt >= Build.VERSION_CODES.HONEYCOMB) {
			mShortcutHashtable.put("[ANDROID]WirelessSettings", new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.WIRELESS_SETTINGS"});
			mShortcutHashtable.put("[ANDROID]CallFeaturesSetting", new String[] { "CATEGORY", "com.android.phone", "com.android.phone.CallFeaturesSetting"});
			mShortcutHashtable.put("[ANDROID]SoundSettings", new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.SOUND_SETTINGS"});
			mShortcutHashtable.put("[ANDROID]DisplaySettings", new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.DISPLAY_SETTINGS"});
			mShortcutHashtable.put("[ANDROID]SecuritySettings", new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.SECURITY_SETTINGS"});
			mShortcutHashtable.put("[ANDROID]ApplicationSettings", new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.APPLICATION_SETTINGS"});
			mShortcutHashtable.put("[ANDROID]ManageAccountsSettings", new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.SYNC_SETTINGS"});
			mShortcutHashtable.put("[ANDROID]PrivacySettings", new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.PRIVACY_SETTINGS"});
			mShortcutHashtable.put("[ANDROID]Memory", new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.INTERNAL_STORAGE_SETTINGS"});
			mShortcutHashtable.put("[ANDROID]LanguageSettings", new String[] { "CATEGORY", "com.android.settings", "com.android.settings.Settings$InputMethodAndLanguageSettingsActivity"});
			mShortcutHashtable.put("[ANDROID]VoiceInputOutputSettings", new String[] { "CATEGORY", "com.android.settings", "com.android.settings.Settings$InputMethodAndLanguageSettingsActivity"});
			mShortcutHashtable.put("[ANDROID]AccessibilitySettings", new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.ACCESSIBILITY_SETTINGS"});
			mShortcutHashtable.put("[ANDROID]DateTimeSettings", new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.DATE_SETTINGS"});
			mShortcutHashtable.put("[ANDROID]DeviceInfoSettings", new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.DEVICE_INFO_SETTINGS"});
		} else {
			mShortcutHashtable.put("[ANDROID]WirelessSettings", new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.WIRELESS_SETTINGS"});
			mShortcutHashtable.put("[ANDROID]CallFeaturesSetting", new String[] { "CATEGORY", "com.android.phone", "com.android.phone.CallFeaturesSetting"});
			mShortcutHashtable.put("[ANDROID]SoundSettings", new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.SOUND_SETTINGS"});
			mShortcutHashtable.put("[ANDROID]DisplaySettings", new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.DISPLAY_SETTINGS"});
			mShortcutHashtable.put("[ANDROID]SecuritySettings", new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.SECURITY_SETTINGS"});
			mShortcutHashtable.put("[ANDROID]ApplicationSettings", new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.APPLICATION_SETTINGS"});
			mShortcutHashtable.put("[ANDROID]ManageAccountsSettings", new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.SYNC_SETTINGS"});
			mShortcutHashtable.put("[ANDROID]PrivacySettings", new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.PRIVACY_SETTINGS"});
			mShortcutHashtable.put("[ANDROID]Memory", new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.INTERNAL_STORAGE_SETTINGS"});
			mShortcutHashtable.put("[ANDROID]LanguageSettings", new String[] { "CATEGORY", "com.android.settings", "com.android.settings.LanguageSettings"});
			mShortcutHashtable.put("[ANDROID]VoiceInputOutputSettings", new String[] { "CATEGORY", "com.android.settings", "com.android.settings.VoiceInputOutputSettings"});
			mShortcutHashtable.put("[ANDROID]AccessibilitySettings", new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.ACCESSIBILITY_SETTINGS"});
			mShortcutHashtable.put("[ANDROID]DateTimeSettings", new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.DATE_SETTINGS"});
			mShortcutHashtable.put("[ANDROID]DeviceInfoSettings", new String[] { "ACTION", "android.settings.SETTINGS", "android.settings.DEVICE_INFO_SETTINGS"});
		}
	}

	/**
	 * Needs an exact match on the bare command name, so "/system/bin/ping" or "PING" is refused.
	 */
	private boolean isCommandPermitted(String command) {
		String[] commandArray = { "netcfg", "ifconfig", "netstat", "ping", "route" };
		for (String strCommand : commandArray) {
			if (command.equals(strCommand) == true) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Immutable pair of a version string and an integer, filled with the constants from
	 * onGetVersion.
	 */
	public class Version {
		private final String mIeVersion;
		private final int mOsBriefVersion;

		public Version(String ieVersion, int osBriefVersion) {
			mIeVersion = ieVersion;
			mOsBriefVersion = osBriefVersion;
		}

		public String getIeVersion() {
			return mIeVersion;
		}

		public int getOsBriefVersion() {
			return mOsBriefVersion;
		}
	}

	/**
	 * Immutable outcome of one execution. The no-argument constructor marks it as not executed,
	 * with -1 codes and null text; the other always marks it executed. Every Result built in this
	 * class uses the four-argument form with isCommand true.
	 */
	public class Result {
		private final boolean mIsExecuted;
		private final int mErrorCode;
		private final int mProcessExitCode;
		private final boolean mIsCommand;
		private final String mResult;

		public Result() {
			mIsExecuted = false;
			mErrorCode = -1;
			mProcessExitCode = -1;
			mIsCommand = false;
			mResult = null;
		}

		public Result(int errorCode, int processExitCode, boolean isCommand, String result) {
			mIsExecuted = true;
			mErrorCode = errorCode;
			mProcessExitCode = processExitCode;
			mIsCommand = isCommand;
			mResult = result;
		}

		public boolean IsExecuted() {
			return mIsExecuted;
		}

		public int getErrorCode() {
			return mErrorCode;
		}

		public int getProcessExitCode() {
			return mProcessExitCode;
		}

		public boolean IsCommand() {
			return mIsCommand;
		}

		public String getResult() {
			return mResult;
		}
	}
}
