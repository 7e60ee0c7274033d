/*
 * Drives a session's SystemInformationPush peer the way the engine does: prepare, push a request
 * id, drain the queued items, then wait for the completion answer. Each request id selects a
 * group: 1 gives the device items, 2 the connectivity, 3 the installed apps, 4 the running apps,
 * and 0 all of them in that order. setUp fixes the model, storage, battery and Wi-Fi, and the
 * tests vary the network, packages and processes. Completions are counted from the answers the
 * session records, so each request is checked to complete exactly once.
 */
package com.lanretix.android.remotesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.graphics.Typeface;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.telvezo.oru.peer.SystemInformationPush;

/**
 * The shadow listed here replaces Robolectric's ActivityManager shadow for every test in the
 * class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemInformationJobTest.ShadowProcessMemory.class)
public class SystemInformationJobTest {
	/** The system's part that Robolectric leaves out: what memory each running process uses (here 5 kB a pid). */
	@Implements(ActivityManager.class)
	public static class ShadowProcessMemory extends ShadowActivityManager {
		@Implementation
		protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
			Debug.MemoryInfo[] infos = new Debug.MemoryInfo[pids.length];
			for (int i = 0; i < pids.length; i++) {
				infos[i] = new Debug.MemoryInfo();
				// Process 4101 gets 20505 and 4103 gets 20515, the usage_mem values the
				// running-app test expects.
				infos[i].dalvikPss = pids[i] * 5;
			}
			return infos;
		}
	}

	/**
	 * The device keys in the order request 1 must give them; request 0 must begin with the same
	 * list.
	 */
	private static final List<String> SYSTEM_KEYS = Arrays.asList("OS", "OS name", "Firmware version",
			"Baseband version", "Kernel version", "Build number", "Hardware", "Model", "Model name", "Board", "CPU",
			"Processor", "Clock frequency", "Memory", "Internal storage", "SD card", "Device", "Root access",
			"Wi-Fi MAC address", "Battery status", "Battery level");
	private final Application mApp = RuntimeEnvironment.getApplication();
	private OperatorSession mSession;
	private SystemInformationPush mPush;

	@Before
	public void setUp() throws Exception {
		// The device: its model, storage, battery (Android keeps the last battery broadcast) and Wi-Fi.
		ShadowBuild.setModel("SC-51D");
		// 262144 × 4096 = 1073741824 bytes shows as 1024.00 MB, and 1000000 × 4096 = 4096000000
		// bytes as 3.81 GB.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000000, 300000, 262144);
		// Level 45 on a scale of 50 is reported as 90%.
		mApp.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 50));
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setMacAddress("a4:c3:f0:12:34:56");
		shadowOf(mApp.getSystemService(WifiManager.class)).setConnectionInfo(wifi);
		mSession = new OperatorSession();
		// The peer comes from the open session, so its completions land in that session's answers.
		mPush = mSession.peer(SystemInformationPush.class);
	}

	@After
	public void tearDown() throws Exception {
		mSession.close();
	}

	@Test
	public void systemRequestQueuesTheDeviceItemsAndCompletionReachesTheEngineOnIdle() throws Exception {
		// A LinkedHashMap keeps the arrival order, and a duplicate key would shorten the key list
		// and fail the comparison.
		Map<String, String> items = new LinkedHashMap<>();
		for (String[] item : request(1)) {
			items.put(item[0], item[1]);
		}

		assertEquals(SYSTEM_KEYS, new ArrayList<>(items.keySet()));
		assertEquals("", items.get("OS"));
		assertEquals("Android 15 (" + Build.ID + ")", items.get("OS name"));
		assertEquals("SC-51D", items.get("Model"));
		assertEquals("1024.00 MB / 3.81 GB", items.get("Internal storage"));
		// No stats are registered for external storage, so both figures are zero with an empty
		// unit, leaving the double space and the trailing space.
		assertEquals("0.00  / 0.00 ", items.get("SD card"));
		assertEquals("a4:c3:f0:12:34:56", items.get("Wi-Fi MAC address"));
		assertEquals("Charging", items.get("Battery status"));
		assertEquals("90%", items.get("Battery level"));
		// Exactly one completion follows the one request.
		assertEquals(Collections.singletonList("pushItemCompleted()"), completions());
	}

	@Test
	public void networkAndRunningAppRequestsAndAnUnknownIdEachComplete() throws Exception {
		ConnectivityManager connectivity = mApp.getSystemService(ConnectivityManager.class);
		// A Wi-Fi network gives "Wi-Fi", a mobile one "3G", and no active network "-".
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(Collections.singletonList("Connectivity=Wi-Fi"), flat(request(2)));
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(Collections.singletonList("Connectivity=3G"), flat(request(2)));
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertEquals(Collections.singletonList("Connectivity=-"), flat(request(2)));

		// Spaces and the ampersand in a label come out as &nbsp; and &amp;.
		install("com.example.mail", "Mail & Calendar");
		SpannableString notes = new SpannableString("Notes");
		// The bold span is dropped; only the label's text is sent.
		notes.setSpan(new StyleSpan(Typeface.BOLD), 0, 5, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		install("com.example.notes", notes);
		// The mail package runs two processes, yet the expected list has one entry for it, whose
		// usage is that of pid 4101 alone.
		shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(
				process("com.example.mail", 4101), process("com.example.mail:sync", 4102), process("com.example.notes", 4103)));
		assertEquals(Arrays.asList("Running application=label=\"Mail&nbsp;&amp;&nbsp;Calendar\" "
				+ "package_name=\"com.example.mail\" usage_mem=\"20505\"", "Running application=label=\"Notes\" "
				+ "package_name=\"com.example.notes\" usage_mem=\"20515\""), flat(request(4)));

		// An unknown id queues nothing but still completes: three network requests, the running
		// apps and this one make five completions.
		assertEquals(Collections.emptyList(), request(9));
		assertEquals(5, completions().size());
	}

	@Test
	public void installedAppsAreListedEscapedLeavingOutThoseTheUserDisabled() throws Exception {
		install("com.example.tea", "Tea \"Time\"");
		install("com.example.old", "Old Game");
		// The package disabled by the user must not be listed.
		mApp.getPackageManager().setApplicationEnabledSetting("com.example.old",
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER, 0);

		List<String> apps = flat(request(3));
		// Quotes in a label are escaped as &quot;.
		assertTrue(apps.toString(), apps.contains("Installed application=label=\"Tea&nbsp;&quot;Time&quot;\" "
				+ "package_name=\"com.example.tea\" data_size=\"0\""));
		assertTrue(apps.toString(), apps.contains("Installed application=label=\"Remote&nbsp;Support\" "
				+ "package_name=\"" + mApp.getPackageName() + "\" data_size=\"0\""));
		// Only the tea app and the app itself remain, so two entries.
		assertEquals(apps.toString(), 2, apps.size());
		assertEquals(1, completions().size());
	}

	@Test
	public void allRequestQueuesEveryGroupOnceAndItemsLeftUndrainedAreDropped() throws Exception {
		// An earlier push of request 2 is left undrained; the list from request 0 must not include
		// its leftover Connectivity item.
		mSession.call(mPush, "onPushItem", 2);
		mSession.host.settleUntil(() -> completions().size() == 1, Host.WAIT_MS);
		List<String> keys = new ArrayList<>();
		for (String[] item : request(0)) {
			keys.add(item[0]);
		}

		List<String> expected = new ArrayList<>(SYSTEM_KEYS);
		expected.addAll(Arrays.asList("Connectivity", "Installed application", "Running application"));
		assertEquals(expected, keys);
		// One completion for the undrained push and one for request 0.
		assertEquals(2, completions().size());

		// A caller that drains the items as soon as it hears of the completion gets them all.
		List<String> drained = new ArrayList<>();
		// The one-slot array lets the callback refer to the push object it is passed to.
		SystemInformationPush[] push = new SystemInformationPush[1];
		push[0] = new SystemInformationPush(mApp, () -> {
			SystemInformationPush.Item item;
			while ((item = ReflectionHelpers.callInstanceMethod(push[0], "onPrepareItem")) != null) {
				drained.add(item.getKey());
			}
		});
		// The assertion follows with no idling, so the callback runs before onPushItem returns and
		// already finds every item queued.
		ReflectionHelpers.callInstanceMethod(push[0], "onPushItem", ClassParameter.from(int.class, 0));
		assertEquals(expected, drained);
	}

	/** The engine asks for one request id's items, drains them, and waits for the completion on idle. */
	private List<String[]> request(int requestId) {
		// The count taken beforehand lets the wait below look for exactly one new completion.
		int before = completions().size();
		// onPrepare comes first, and items are drained only after onPushItem has queued them.
		mSession.call(mPush, "onPrepare");
		mSession.call(mPush, "onPushItem", requestId);
		List<String[]> items = new ArrayList<>();
		SystemInformationPush.Item item;
		// onPrepareItem returns null once the queue is empty.
		while ((item = (SystemInformationPush.Item) mSession.call(mPush, "onPrepareItem")) != null) {
			items.add(new String[] {item.getKey(), item.getValue()});
		}
		// The completion reaches the engine only when the main looper idles, so the wait comes
		// after draining.
		mSession.host.settleUntil(() -> completions().size() > before, Host.WAIT_MS);
		return items;
	}

	private List<String> completions() {
		// Works on a copy and keeps only the completion answers, so the count ignores every other
		// answer.
		List<String> list = new ArrayList<>(mSession.session.getAnswers());
		list.retainAll(Collections.singleton("pushItemCompleted()"));
		return list;
	}

	private static List<String> flat(List<String[]> items) {
		List<String> list = new ArrayList<>();
		for (String[] item : items) {
			list.add(item[0] + "=" + item[1]);
		}
		return list;
	}

	private void install(String packageName, CharSequence label) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		// nonLocalizedLabel gives the label as text rather than as a resource.
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(mApp.getPackageManager()).installPackage(info);
	}

	private static ActivityManager.RunningAppProcessInfo process(String name, int pid) {
		ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
		process.processName = name;
		process.pid = pid;
		return process;
	}
}
