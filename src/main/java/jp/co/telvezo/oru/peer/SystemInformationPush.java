/*
 * Builds a FIFO queue of key/value items for a numbered request from the device facts in
 * SystemInformationBase and from the package and activity managers, then reports completion
 * through the callback. A caller clears the queue with onPrepare and asks for a request with
 * onPushItem. After the callback, it drains items one at a time with onPrepareItem until that
 * returns null. Section headers are queued as keys with empty values, and list-valued entries
 * queue one item per element under the same key. Installed apps are gathered in mInstalledPkgList,
 * counted down through appNum, and then flushed as one formatted line each.
 */
package jp.co.telvezo.oru.peer;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Debug.MemoryInfo;
import android.util.Log;

import com.lanretix.android.remotesupport.R;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class SystemInformationPush extends SystemInformationBase {
	private static final String TAG = "SystemInformationPush";

	/**
	 * Request ids accepted by onPushItem; 0 queues all four groups in the order below.
	 */
	private static final int REQUEST_ALL = 0;
	private static final int REQUEST_SYSINFO = 1;
	private static final int REQUEST_MOBILENETWORK = 2;
	private static final int REQUEST_MOBILEINSTALLEDAPP = 3;
	private static final int REQUEST_MOBILERUNNINGAPP = 4;

	public interface ICallback {
		void onPushItemCompleted();
	}

	private final ActivityManager mActivityManager;
	private final PackageManager mPackageManager;
	/**
	 * Pending items; onPrepare empties it and onPrepareItem removes from the head, so items come
	 * out in queue order.
	 */
	private final Queue<Item> mItems;
	private ICallback mCallback;
	/**
	 * Packages still to pass through getPkgInfo; the installed-app flush happens when it reaches
	 * zero.
	 */
	private int appNum;

	/**
	 * One record per listed app; getPkgInfo sets both sizes to 0.
	 */
	class InstalledAppInfo {
		private String label;
		private String package_name;
		private long data_size;
		private long code_size;
	}

	/**
	 * Holds records from addInstalledApp until getPkgInfoDone formats and clears them.
	 */
	private List<InstalledAppInfo> mInstalledPkgList;

	/**
	 * The key is already the localized label text, not a resource id.
	 */
	public class Item {
		private final String mKey;
		private final String mValue;

		public Item(String key, String value) {
			this.mKey = key;
			this.mValue = value;
		}

		/**
		 * Header form: the key alone, with an empty value.
		 */
		public Item(String key) {
			this.mKey = key;
			this.mValue = "";
		}

		public String getKey() {
			return mKey;
		}

		public String getValue() {
			return mValue;
		}
	}

	/**
	 * The callback is required because every onPushItem path ends by invoking it.
	 */
	public SystemInformationPush(final Context context, final ICallback callback) {
		super(context);

		if (callback == null){
			throw new IllegalArgumentException("callback must be not null.");
		}
		mCallback = callback;
		mItems = new LinkedList<Item>();
		mActivityManager = (ActivityManager)getContext().getSystemService(Context.ACTIVITY_SERVICE);
		mPackageManager = context.getPackageManager();
		mInstalledPkgList = new ArrayList<SystemInformationPush.InstalledAppInfo>();
	}

	void PushItemCompleted() {	
		mCallback.onPushItemCompleted();
	}

	void onInitialized() {
	}
	
	void onClosed() {
	}

	private void addItem(final int keyId, final String value) {
		mItems.add(new Item(getString(keyId), value));
	}

	private void addItem(final int keyId) {
		mItems.add(new Item(getString(keyId)));
	}

	/**
	 * Queues one item per element, all under the same key; an empty list queues nothing.
	 */
	private void addItem(final int keyId, final List<String> value) {
		for(final String info : value)
		{
			mItems.add(new Item(getString(keyId), info));
		}			
	}
	
	/**
	 * Drops any items not yet polled, so the next request starts from an empty queue.
	 */
	void onPrepare() {
		mItems.clear();
	}

	/**
	 * Completion is reported once every item of the request is queued; for REQUEST_ALL that is
	 * after the running-app items.
	 */
	void onPushItem(int requestId) {
		// An unknown id still signals completion with nothing queued, so every request gets its
		// callback.
		switch (requestId) {
			case REQUEST_ALL :
				addItemSysInfo();
				addItemMobileNetwork();
				addItemMobileInstalledApp();
				addItemMobileRunningApp();
				PushItemCompleted();
				break;
			case REQUEST_SYSINFO :
				addItemSysInfo();
				PushItemCompleted();
				break;
			case REQUEST_MOBILENETWORK :
				addItemMobileNetwork();
				PushItemCompleted();
				break;
			case REQUEST_MOBILEINSTALLEDAPP :
				addItemMobileInstalledApp();
				PushItemCompleted();
				break;
			case REQUEST_MOBILERUNNINGAPP :
				addItemMobileRunningApp();
				PushItemCompleted();
				break;
			default :
				Log.i(TAG, String.format("Request id (%d) is not available.", requestId));
				PushItemCompleted();
				break;
		}
	}

	/**
	 * Queue order is display order: each header key comes before its entries.
	 */
	private void addItemSysInfo() {
		addItem(R.string.sysinfo_key_os);
		addItem(R.string.sysinfo_key_os_name, getOsName());
		addItem(R.string.sysinfo_key_os_firm_ver, getOsFirmwareVersion());
		addItem(R.string.sysinfo_key_os_baseband_ver, getOsBasebandVersion());
		addItem(R.string.sysinfo_key_os_kernel_ver, getOsKernelVersion());
		addItem(R.string.sysinfo_key_os_build_number, getOsBuildNumber());
		addItem(R.string.sysinfo_key_hard);
		addItem(R.string.sysinfo_key_hard_model, getHardwareModel());
		addItem(R.string.sysinfo_key_hard_model_name, getHardwareModelName());
		addItem(R.string.sysinfo_key_hard_board, getHardwareBoard());
		addItem(R.string.sysinfo_key_cpu);
		addItem(R.string.sysinfo_key_cpu_processor, getCpuProcessor());
		addItem(R.string.sysinfo_key_cpu_clock_freq, getCpuClockFrequency());
		addItem(R.string.sysinfo_key_mem);
		addItem(R.string.sysinfo_key_mem_internal, getMemoryInternal());
		addItem(R.string.sysinfo_key_mem_sdcard, getMemorySdCard());
		addItem(R.string.sysinfo_key_device);
		addItem(R.string.sysinfo_key_device_root_device, getRootDevices());
		addItem(R.string.sysinfo_key_device_wifi_mac_addr, getWifiMACAddr());
		// Refreshes the cached battery state first, since the two getters below read only the
		// cache.
		updateBatteryInformation();
		addItem(R.string.sysinfo_key_device_battery_status, getBatteryStatus());
		addItem(R.string.sysinfo_key_device_battery_voltage, getBatteryLevel());
	}

	private void addItemMobileNetwork() {
		addItem(R.string.sysinfo_key_mobile_connectivity, getConnectivity());
	}

	private void addItemMobileInstalledApp() {
		addInstalledApp();
	}

	private void addItemMobileRunningApp() {
		addItem(R.string.sysinfo_key_mobile_running_application, getRunningApps());
	}

	/**
	 * Returns null once the queue is empty; this is how a consumer knows it has read everything.
	 */
	Item onPrepareItem() {
		final Item item = mItems.poll();

		if (item != null) {
			Log.i(TAG, String.format("%s = %s", item.mKey, item.mValue));
		}

		return item;
	}

	public void addInstalledApp()
	{
		// appNum is set to the app count before the loop because getPkgInfo decrements it once per
		// call and flushes at zero. With no apps the flush never runs, and no installed-app items
		// are queued.
		List<ApplicationInfo> installedApplications = mPackageManager.getInstalledApplications(PackageManager.GET_UNINSTALLED_PACKAGES);
		appNum = installedApplications.size();
		for(ApplicationInfo inf : installedApplications)
		{
			try {
				getPkgInfo(inf.packageName);
			} catch (Exception e) {
				Log.e(TAG, "exception" + e.toString());
			}
		}
	}

	public void getPkgInfo(String pkg) throws Exception
	{
		try {

			InstalledAppInfo AppInf = new InstalledAppInfo();

			ApplicationInfo applicationInfo = mPackageManager.getApplicationInfo(pkg, 0);

			int enabledStatus = mPackageManager.getApplicationEnabledSetting(pkg);
			// Apps the user disabled are logged and left out; apps in any other enabled state are
			// listed.
			if (enabledStatus != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER)
			{
				AppInf.label = mPackageManager.getApplicationLabel(applicationInfo).toString();
				AppInf.package_name = pkg;
				AppInf.data_size = 0;
				AppInf.code_size = 0;
				
				mInstalledPkgList.add(AppInf);
			}
			else {
				Log.w(TAG, "user disable package(" + pkg + ") enabledStatus(" + mPackageManager.getApplicationEnabledSetting(pkg) + ")");
			}
		} catch (Exception e) {
			Log.e(TAG, "failed getting applicatin info");
		}
		appNum--;
		if (appNum == 0) {
			getPkgInfoDone();
		}
	}
	
	/**
	 * Emits one line per collected app, for example label="My&nbsp;App" package_name="a.b"
	 * data_size="0". The list is then cleared so the next request starts empty.
	 */
	public void getPkgInfoDone()
	{
		List<String> infoList = new ArrayList<String>();;

		for (InstalledAppInfo Info : mInstalledPkgList) {
			// data_size reports the sum of data and code sizes.
			String item = String.format("label=\"%s\" package_name=\"%s\" data_size=\"%d\"",
				escape(Info.label), escape(Info.package_name), (Info.data_size + Info.code_size));
			infoList.add(item);
		}

		addItem(R.string.sysinfo_key_mobile_installed_application, infoList);
		mInstalledPkgList.clear();

	}
		
	/**
	 * Escapes &, " and space as entities, each character once. "A & B" becomes
	 * "A&nbsp;&amp;&nbsp;B".
	 */
	public static String escape(String str) {
		StringBuilder escape = new StringBuilder();
		// Walks characters until DONE, so an empty string yields an empty result.
		StringCharacterIterator itr = new StringCharacterIterator(str);
		char ch = itr.current();
		while (ch != CharacterIterator.DONE) {
			if (ch == '&') {
				escape.append("&amp;");
			} else if (ch == '"') {
				escape.append("&quot;");
			} else if (ch == ' ') {
				escape.append("&nbsp;");
			} else {
				escape.append(ch);
			}
			ch = itr.next();
		}
		return escape.toString();
	}

	private List<String> getRunningApps() {
		int totalPss;
		List<String> infoList = new ArrayList<String>();;
		// getRunningAppProcesses can return null, which leaves the list empty.
		List<RunningAppProcessInfo> runningApps = mActivityManager.getRunningAppProcesses();
		if(runningApps != null)
		{
			for(RunningAppProcessInfo ai : runningApps)
			{
				totalPss = 0;
				try
				{
					// Looks up the process name as a package name; a process whose name isn't a
					// package throws here and is skipped.
					PackageInfo pi = mPackageManager.getPackageInfo(ai.processName, 0);
					int[] idArray = new int[1];
					idArray[0] = ai.pid;
						
					// Queries memory for this one pid, so the loop takes that entry's total PSS,
					// in kilobytes.
					MemoryInfo[] memoryInfos = mActivityManager.getProcessMemoryInfo(idArray);
					for(MemoryInfo memoryInfo: memoryInfos)
					{
						totalPss = memoryInfo.getTotalPss();
					}
					// Uses the same attribute format as installed apps, with usage_mem in place of
					// data_size.
					String item = String.format("label=\"%s\" package_name=\"%s\" usage_mem=\"%d\"",
						escape(mPackageManager.getApplicationLabel(pi.applicationInfo).toString()),
						escape(pi.applicationInfo.packageName), totalPss);
					infoList.add(item);
				}
				catch (NameNotFoundException e)
				{
					e.printStackTrace();
				}
			}
		}
		return infoList;
	}


}
