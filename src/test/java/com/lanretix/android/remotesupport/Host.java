package com.lanretix.android.remotesupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import android.content.ServiceConnection;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays Android's part for the app under Robolectric, and nothing more: it creates the activities
 * and services the app asks for, keeps the activity stack (results go back to the requester,
 * CLEAR_TOP finishes what stands above), creates a service on its first start or bind, and
 * delivers start commands.
 */
public final class Host {
	/**
	 * Tells a bind from a start, which Robolectric keeps in one list of started services: a bind
	 * creates the service but calls no onStartCommand. Named in robolectric.properties.
	 */
	@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
	public static class BindingContext extends ShadowContextImpl {
		private static final List<Intent> sBinds = new ArrayList<>();

		@Implementation
		@Override
		protected boolean bindService(Intent service, ServiceConnection connection, int flags) {
			synchronized (sBinds) {
				sBinds.add(service);
			}
			return super.bindService(service, connection, flags);
		}

		static boolean isBind(Intent intent) {
			synchronized (sBinds) {
				for (int i = 0; i < sBinds.size(); i++) {
					if (sBinds.get(i) == intent) {
						sBinds.remove(i);
						return true;
					}
				}
				return false;
			}
		}
	}

	private static final class Entry {
		final ActivityController<? extends Activity> controller;
		final Activity requester;
		final int requestCode;
		final Intent intent;
		boolean stopped;
		Entry(ActivityController<? extends Activity> controller, Intent intent, Activity requester, int requestCode) {
			this.controller = controller;
			this.intent = intent;
			this.requester = requester;
			this.requestCode = requestCode;
		}
	}

	/**
	 * The longest a test waits for what the app's threads, the support center or a delayed post
	 * bring about, long enough for a cold, busy machine: a wait ends as soon as its condition holds.
	 */
	public static final long WAIT_MS = 30000;

	private final Application mApp;
	private final ShadowApplication mShadowApp;
	private final List<Entry> mStack = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
	private final List<Entry> mOutside = new ArrayList<>();
	private int mStartId = 0;
	private boolean mAtHome = false;

	public Host() throws Exception {
		mApp = (Application) org.robolectric.RuntimeEnvironment.getApplication();
		mShadowApp = shadowOf(mApp);
		// Binding creates the service on first use, as BIND_AUTO_CREATE does.
		for (ServiceInfo info : mApp.getPackageManager().getPackageInfo(mApp.getPackageName(),
				PackageManager.GET_SERVICES).services) {
			final ComponentName name = new ComponentName(mApp, info.name);
			// Each service answers the binds that name it; a default binder would answer them all.
			mShadowApp.setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, new Binder() {
				@Override
				public IInterface queryLocalInterface(String descriptor) {
					IBinder binder = service(name.getClassName()).onBind(new Intent().setComponent(name));
					return binder == null ? null : binder.queryLocalInterface(descriptor);
				}
			});
		}
	}

	/** Starts an activity as the launcher or another app would, then lets the app settle. */
	public Activity launch(Intent intent) {
		start(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), null, -1);
		settle();
		return top();
	}

	/** The user goes to the home screen: the app's top activity pauses and stops, its task stays. */
	public void home() {
		Entry top = mStack.get(mStack.size() - 1);
		top.controller.pause().stop();
		top.stopped = true;
		mAtHome = true;
		settle();
	}

	/** The activity on top of the stack, or null when the app has no activity left. */
	public Activity top() {
		return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).controller.get();
	}

	/** The running activities, bottom first. */
	public List<Activity> activities() {
		List<Activity> list = new ArrayList<>();
		for (Entry e : mStack) {
			list.add(e.controller.get());
		}
		return list;
	}

	/** The intents the app sent to other apps or the system (browser, dialer, settings, capture consent), oldest first. */
	public List<Intent> outside() {
		List<Intent> list = new ArrayList<>();
		for (Entry e : mOutside) {
			list.add(e.intent);
		}
		return list;
	}

	/** The other app or system screen asked for last answers its requester, as the user's choice there would. */
	public void answerOutside(int resultCode, Intent data) {
		Entry entry = mOutside.remove(mOutside.size() - 1);
		if (entry.requester != null && entry.requestCode >= 0) {
			shadowOf(entry.requester).callOnActivityResult(entry.requestCode, resultCode, data);
		}
		settle();
	}

	@SuppressWarnings("unchecked")
	public <T extends Service> T service(Class<T> cls) {
		return (T) service(cls.getName());
	}

	private Service service(String className) {
		ServiceController<? extends Service> controller = mServices.get(className);
		if (controller == null) {
			try {
				controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			mServices.put(className, controller);
		}
		return controller.get();
	}

	/** Runs the main looper and hands on what the app asked for until nothing is left to do. */
	public void settle() {
		boolean busy = true;
		while (busy) {
			reportTopTask();
			shadowOf(Looper.getMainLooper()).idle();
			busy = false;
			Intent intent;
			while ((intent = mShadowApp.getNextStartedService()) != null) {
				Service service = service(intent.getComponent().getClassName());
				if (!BindingContext.isBind(intent)) {
					service.onStartCommand(intent, 0, ++mStartId);
				}
				busy = true;
			}
			while (mShadowApp.getNextStoppedService() != null) {
				busy = true;
			}
			if ((intent = mShadowApp.getNextStartedActivity()) != null) {
				ShadowActivity.IntentForResult forResult = mShadowApp.peekNextStartedActivityForResult();
				int requestCode = -1;
				if (forResult != null && forResult.intent.filterEquals(intent)) {
					requestCode = mShadowApp.getNextStartedActivityForResult().requestCode;
				}
				start(intent, top(), requestCode);
				busy = true;
				continue;
			}
			for (int i = mStack.size() - 1; i >= 0; i--) {
				if (mStack.get(i).controller.get().isFinishing()) {
					finish(i);
					busy = true;
					break;
				}
			}
		}
	}

	/** Settles repeatedly until the condition holds (background threads may be at work), or fails. */
	public void settleUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		settle();
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("condition not reached within " + timeoutMs + " ms");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
			settle();
		}
	}

	/** What ActivityManager.getRunningTasks tells: the task on top shows the app's top activity, or the home screen. */
	private void reportTopTask() {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = (top() != null && !mAtHome) ? top().getComponentName()
				: new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
		shadowOf(mApp.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
	}

	private void start(Intent intent, Activity requester, int requestCode) {
		if (intent.getComponent() == null || !mApp.getPackageName().equals(intent.getComponent().getPackageName())) {
			mOutside.add(new Entry(null, intent, requester, requestCode));
			return;
		}
		Class<? extends Activity> cls;
		try {
			cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			for (int i = 0; i < mStack.size(); i++) {
				if (mStack.get(i).controller.get().getClass() == cls) {
					// A standard activity under CLEAR_TOP is finished with all above it and made anew.
					while (mStack.size() > i) {
						destroy(mStack.remove(mStack.size() - 1));
					}
					requester = null;
					requestCode = -1;
					break;
				}
			}
		}
		if (!mStack.isEmpty()) {
			Entry below = mStack.get(mStack.size() - 1);
			if (!below.stopped) {
				below.controller.pause().stop();
			}
			below.stopped = true;
		}
		mAtHome = false;
		// An activity that finishes in onCreate goes straight to onDestroy: it is never started or resumed.
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
		Entry entry = new Entry(controller, intent, requester, requestCode);
		if (controller.get().isFinishing()) {
			entry.stopped = true;
		} else {
			controller.start().postCreate(null).resume().visible().topActivityResumed(true);
		}
		mStack.add(entry);
	}

	private void finish(int index) {
		Entry entry = mStack.remove(index);
		boolean wasTop = index == mStack.size();
		destroy(entry);
		if (entry.requester != null && entry.requestCode >= 0 && !entry.requester.isDestroyed()) {
			ShadowActivity child = shadowOf(entry.controller.get());
			shadowOf(entry.requester).callOnActivityResult(entry.requestCode, child.getResultCode(),
					child.getResultIntent());
		}
		if (wasTop && !mStack.isEmpty()) {
			Entry top = mStack.get(mStack.size() - 1);
			if (!top.controller.get().isFinishing()) {
				top.controller.restart().resume();
				top.stopped = false;
			}
		}
	}

	private static void destroy(Entry entry) {
		Activity activity = entry.controller.get();
		if (!activity.isDestroyed()) {
			if (!entry.stopped) {
				entry.controller.pause().stop();
			}
			entry.controller.destroy();
		}
	}
}
