/*
 * Builds a support report as CRLF-terminated "name: value" header lines from device data read
 * through SystemInformationBase. The report is returned in a Result together with the escalation
 * flag given at construction.
 */
package jp.co.telvezo.oru.peer;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.util.Log;

public class SupportLog extends SystemInformationBase {

	private static final String TAG = "SupportLog";

	private boolean mIsEscalated;

	public class Result {

		private final boolean mIsEscalated;
		private final String mResult;

		public Result(boolean isEscalated, String result) {
			super();
			mIsEscalated = isEscalated;
			mResult = result;
		}

		public boolean IsEscalated() {
			return mIsEscalated;
		}

		public String getResult() {
			return mResult;
		}

	}

	void onInitialized() {}
	void onClosed() { }

	public SupportLog(Context context, boolean isEscalated) {
		super(context);
		mIsEscalated = isEscalated;
	}

	/**
	 * Every line ends in "\r\n", including the last; the drive line places internal and SD card
	 * storage inside the sys10 and type11 fields.
	 */
	Result onRequested() {

		String result =
			"X-Optimal-Remote-Version: " + getAppVersionName() + "\r\n" +
			"X-Optimal-Remote-Os: " + getOsName() + "\r\n" +
			"X-Optimal-Remote-Os-Version: " + getOsFirmwareVersion() + "\r\n" +
			"X-Optimal-Remote-Model: " + getHardwareModel() + "\r\n" +
			"X-Optimal-Remote-Cpu-Maker: " + getCpuProcessor() + "\r\n" +
			"X-Optimal-Remote-Cpu-Clock: " + getCpuClockFrequency() + "\r\n" +
			"X-Optimal-Remote-Drive-Info: sys10(:" + getMemoryInternal() + "),type11(:" + getMemorySdCard() + ")\r\n" +
			"X-Optimal-Remote-Mac-Address: " + getWifiMACAddr() + "\r\n";

		return new Result(mIsEscalated, result);
	}

	private String getAppVersionName() {
		String versionName;
		String packageName = getContext().getPackageName();

		try {
			PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(packageName, PackageManager.GET_META_DATA);
			versionName = packageInfo.versionName;
		} catch (NameNotFoundException e) {
			// A missing package yields "-", so the version line always has a value.
			versionName = "-";
			Log.e(TAG, "package can not be found");
		}

		return versionName;
	}

	/**
	 * Formats storage as available blocks, a slash, then block size; e.g. 1000 and 4096 give
	 * "1000/4096".
	 */
	@Override
	protected String getStorageSizeString(long availableBlocks, long blockSize) {
		return String.format("%d/%d", availableBlocks, blockSize);
	}
}
