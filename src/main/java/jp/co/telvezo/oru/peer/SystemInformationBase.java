/*
 * Gathers device facts as display strings. OS and build fields come from android.os.Build, the
 * kernel version from proc/version with a uname fallback, and the CPU name and peak clock from
 * proc and sys files. Storage sizes come from StatFs, and battery, Wi-Fi and connectivity state
 * from system services. Each getter builds its string on demand, and the file and native readers
 * return "-", "0" or a localized fallback instead of throwing when their source fails. Battery
 * values work differently: updateBatteryInformation must run first to fill the cached fields that
 * the no-argument battery getters return.
 */
package jp.co.telvezo.oru.peer;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import com.lanretix.android.remotesupport.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.telvezo.oru.NativeRemoteTask;

public class SystemInformationBase {
	private static final String TAG = "SystemInformationPushBase";

	/**
	 * Cached by updateBatteryInformation; null until that has run once.
	 */
	private String mBatteryLevel;
	private String mBatteryStatus;

	private final Context mContext;
	private final ConnectivityManager mConnectivityManager;
	private final WifiManager mWifiManager;

	/**
	 * Matches the sticky battery broadcast, so registering with it and a null receiver just reads
	 * the last battery state.
	 */
	private final IntentFilter mIntentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

	/**
	 * The managers are resolved once here and reused by every later call.
	 */
	public SystemInformationBase(final Context context) {
		if (context == null){
			throw new IllegalArgumentException("context must be not null.");
		}
	    mContext = context;
		mConnectivityManager = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	}

	protected String getOsName() {
		return String.format("Android %s (%s)", android.os.Build.VERSION.RELEASE, android.os.Build.ID);
	}

	protected String getOsFirmwareVersion() {
		return android.os.Build.VERSION.RELEASE;
	}

	/**
	 * Any RuntimeException from the native call is logged and replaced by a localized unknown
	 * string.
	 */
	protected String getOsBasebandVersion() {
		try {
			return NativeRemoteTask.getBasebandVersion();
		} catch (RuntimeException e) {
			Log.e(TAG, e.toString());
			return getString(R.string.sysinfo_key_os_baseband_ver_unknown);
		}
	}

	protected String getOsKernelVersion() {
		try {

			// Only the first line is read, and the regex below must match that line completely.
			final String contents = readFile("proc/version", 1);

			final Pattern PROC_VERSION_REGEX = Pattern.compile("\\w+\\s+" +
			"\\w+\\s+" +
			"([^\\s]+)\\s+" +
			"\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+" +
			"\\([^)]+\\)\\s+" +
			"([^\\s]+)\\s+" +
			"(?:PREEMPT\\s+)?" + "(.+)");
			final Matcher m = PROC_VERSION_REGEX.matcher(contents);
			if (!m.matches()) {
				Log.e(TAG, "Regex did not match on 'proc/version': " + contents);
				return "-";
			}

			if (m.groupCount() < 4) {
				Log.e(TAG, "Regex match on 'proc/version' only returned " + m.groupCount() + " groups");
				return "-";
			}

			// Joins the four groups with single spaces, so the example above yields "3.4.0 b@h #1
			// SMP".
			return new StringBuilder(m.group(1)).append(" ").append(m.group(2)).append(" ").append(m.group(3))
					.append(" ").append(m.group(4)).toString();

		} catch (final IOException e) {
			Log.e(TAG, "failed to read 'proc/version'." + e.toString());

			// Used only when the file can't be read: the first line of uname -rv output becomes
			// the version.
			try {
				final Process process = Runtime.getRuntime().exec("uname -rv");

				// Waits for uname to exit before reading and takes stderr on a non-zero exit, so
				// an error message can come back as the version; empty output returns null.
				InputStream in = process.waitFor() == 0 ? process.getInputStream() : process.getErrorStream();
				final BufferedReader br = new BufferedReader(new InputStreamReader(in), 1024);
				final String line = br.readLine();
				br.close();
				return line;
			} catch (final InterruptedException e2) {
				Log.e(TAG, "interrupted `uname -rv`: " + e2.toString());
				return "-";
			} catch (final IOException e2) {
				Log.e(TAG, "failed to read `uname -rv`: " + e2.toString());
				return "-";
			}

		}
	}

	protected String getOsBuildNumber() {
		return android.os.Build.DISPLAY;
	}

	protected String getHardwareModel() {
		return android.os.Build.MODEL;
	}

	protected String getHardwareModelName() {
		return android.os.Build.PRODUCT;
	}

	protected String getHardwareBoard() {
		return android.os.Build.BOARD;
	}

	protected String getCpuProcessor() {
		String cpu_model_name = "-";
		// Each line is tried against Processor first, then model name, and the first line matching
		// either pattern ends the scan.
		Pattern p_processor = Pattern.compile("^Processor\\s*:\\s*(.*)");
		Pattern p_model_name = Pattern.compile("^model name\\s*:\\s*(.*)");

		try {
			final FileReader fstream = new FileReader("proc/cpuinfo");
			final BufferedReader in = new BufferedReader(fstream);

			String read;
			while ((read = in.readLine()) != null) {
				final Matcher m_processor = p_processor.matcher(read);
				if (m_processor.matches()) {
					cpu_model_name = m_processor.group(1);
					break;
				}

				final Matcher m_model_name = p_model_name.matcher(read);
				if (m_model_name.matches()) {
					cpu_model_name = m_model_name.group(1);
					break;
				}
			}
			in.close();

		} catch (final IOException e) {
			Log.e(TAG, "failed to read 'proc/cpuinfo'." + e.toString());
			// A read failure discards any name already found and returns "-".
			return "-";
		}

		return cpu_model_name;
	}

	protected String getCpuClockFrequency() {
		// -1 means no core has yielded a parsable frequency yet.
		int max_freq = -1;

		// Probes cpu0 upward and stops at the first missing directory, so later cores after a gap
		// are not seen; at most 32 are checked.
		for (int i = 0; i < 32; i++) {
			final File cpuDir = new File(String.format("sys/devices/system/cpu/cpu%d", i));
			if (!cpuDir.exists()) {
				break;
			}

			final String freqpath = cpuDir + "/cpufreq/cpuinfo_max_freq";
			// A core whose file is missing or doesn't parse as an integer is skipped, and the loop
			// moves on.
			try {
				final int freq = Integer.parseInt(readFile(freqpath, 1));

				if (freq > max_freq) {
					max_freq = freq;
				}
			} catch (final NumberFormatException e) {
			} catch (final IOException e) {
			}
		}

		if (max_freq == -1) {
			Log.i(TAG, "getCpuClockFreq() freq not found.");
			// Returns a bare "0" with no unit when no core gave a value.
			return "0";
		}

		// cpuinfo_max_freq is in kHz, so integer division by 1000 gives MHz: 1512000 becomes "1512
		// MHz".
		final String result = String.format("%d MHz", max_freq / 1000);
		Log.i(TAG, String.format("getCpuClockFreq() return (%s)", result));
		return result;
	}

	protected String getMemoryInternal() {
		return getStorageSizeString(Environment.getDataDirectory());
	}

	/**
	 * Returns the data partition's total bytes as a plain decimal number, not the formatted
	 * free/total pair.
	 */
	protected String getMemoryInternalTotal() {

		File dir = Environment.getDataDirectory();

		StatFs sf = new StatFs(dir.getAbsolutePath());
		long bs = sf.getBlockSize();
		long total = bs * sf.getBlockCount();

		return (String.format("%d", total));
	}

	protected String getMemorySdCard() {
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return getStorageSizeString(Environment.getExternalStorageDirectory());
		}

		// When external storage isn't mounted, both sizes are zero, formatted as "0.00  / 0.00 "
		// with empty units.
		return getStorageSizeString(0, 0);
	}

	private String getStorageSizeString(final File dir) {
		final StatFs statFs = new StatFs(dir.getAbsolutePath());
		final long bs = statFs.getBlockSize();
		// Free counts only blocks available to apps, which can be fewer than all free blocks.
		final long free = bs * statFs.getAvailableBlocks();
		final long total = bs * statFs.getBlockCount();
		return getStorageSizeString(free, total);
	}

	protected String getString(int resId) {
		return mContext.getString(resId);
	}

	protected String readFile(final String path, final int length) throws IOException {
		final FileReader fr = new FileReader(path);
		final BufferedReader br = new BufferedReader(fr, 64 * 1024);
		final StringBuilder sb = new StringBuilder();
		// i counts lines read; newlines go only between lines, so the result has no trailing
		// newline.
		int i = 0;
		while (true) {

			// a non-positive length reads the whole file
			if (length > 0 && i >= length) {
				break;
			}

			final String line = br.readLine();
			if (line == null) {
				break;
			}
			if (i > 0) {
				sb.append("\n");
			}
			sb.append(line);
			i++;
		}
		br.close();

		return sb.toString();
	}

	protected String getStorageSizeString(final long free, final long total) {
		return String.format("%s / %s", getDataSizeString(free), getDataSizeString(total));
	}

	/**
	 * Divides by 1024 while the value stays strictly above 1024, up to GB at most. For example,
	 * 1536 gives "1.50 KB", while exactly 1024 stays "1024.00 " with an empty unit.
	 */
	protected String getDataSizeString(final long size) {
		String unit = "";
		double result = size;
		if (result > 1024) {
			result /= 1024;
			unit = "KB";
			if (result > 1024) {
				result /= 1024;
				unit = "MB";
				if (result > 1024) {
					result /= 1024;
					unit = "GB";
				}
			}
		}
		// Formats with the default locale, so the decimal separator follows the device setting.
		return String.format("%.2f %s", result, unit);
	}

	protected String getBatteryStatus() {
		return mBatteryStatus;
	}

	protected String getBatteryLevel() {
		return mBatteryLevel;
	}

	protected String getWifiMACAddr() {
		final WifiInfo wifiInfo = mWifiManager.getConnectionInfo();
		final String macAddr = wifiInfo.getMacAddress();
		// A null MAC from WifiInfo is shown as "-".
		return (macAddr == null ? "-" : macAddr);
	}

	protected String getRootDevices() {
		// Reports root as present when a file named su exists in any PATH directory; the first hit
		// returns.
		for (String path : System.getenv("PATH").split(":")) {
			final File rootFile = new File(path + "/su");
			if (rootFile.exists())
				return getString(R.string.sysinfo_root_file_exists);
		}
		return getString(R.string.sysinfo_root_file_not_exists);
	}

	protected String getConnectivity() {
		final NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
		if (networkInfo == null) {
			return "-";
		}

		// Any active network other than Wi-Fi, whatever its type, is labelled 3G.
		if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return String.format("%s", "Wi-Fi");
		} else {
			return String.format("%s", "3G");
		}
	}

	/**
	 * Must run before getBatteryStatus() and getBatteryLevel(); without it they return null or the
	 * previous reading.
	 */
	protected void updateBatteryInformation() {
		// With a null receiver nothing is registered; the call just returns the current sticky
		// battery intent.
		final Intent intent = getContext().registerReceiver(null, mIntentFilter);

		mBatteryStatus = getBatteryStatus(intent);
		mBatteryLevel = getBatteryLevel(intent);
	}

	protected String getBatteryStatus(final Intent intent) {
		// A missing status extra defaults to 0, which falls to the unknown string.
		return convertBatteryStatus(intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0));
	}

	protected String getBatteryLevel(final Intent intent) {
		final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
		// Integer percentage, truncated: level 45 of scale 100 gives "45%", and level 3 of scale 5
		// gives "60%".
		return new StringBuilder().append(String.format("%s", level * 100 / scale)).append("%").toString();
	}

	/**
	 * The four known BatteryManager states map to localized text; any other code gives the unknown
	 * string.
	 */
	private String convertBatteryStatus(final int status) {
		switch (status) {
			case BatteryManager.BATTERY_STATUS_CHARGING :
				return getString(R.string.sysinfo_battery_state_charging);
			case BatteryManager.BATTERY_STATUS_DISCHARGING :
				return getString(R.string.sysinfo_battery_state_discharging);
			case BatteryManager.BATTERY_STATUS_NOT_CHARGING :
				return getString(R.string.sysinfo_battery_state_not_charging);
			case BatteryManager.BATTERY_STATUS_FULL :
				return getString(R.string.sysinfo_battery_state_full);
		}
		return getString(R.string.sysinfo_battery_state_unknown);
	}

	protected Context getContext() {
		return mContext;
	}
}
