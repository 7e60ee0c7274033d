package com.lanretix.android.remotesupport;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanretix.android.remotesupport.activity.LauncherActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import supportcenter.SupportCenterServer;

/**
 * The start: taps the launcher icon under Robolectric, with Host doing the system's part and the
 * support center's stand-in server running, and prints the screen that shows.
 * Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() throws Exception {
		SupportCenterServer server = new SupportCenterServer();
		server.start();
		try {
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), LauncherActivity.class)
					.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			Activity screen = new Host().launch(intent);
			TextView screenId = screen.findViewById(R.id.screenIdTextView);
			System.out.println("Screen: " + screen.getClass().getSimpleName()
					+ " | screen id: " + screenId.getText() + " | title: " + title(screen.findViewById(android.R.id.content)));
		} finally {
			server.stop();
		}
	}

	/** The first text of the screen's layout that is neither its screen id nor a button. */
	static String title(View view) {
		if (view instanceof TextView && !(view instanceof Button) && view.getId() != R.id.screenIdTextView
				&& ((TextView) view).getText().length() > 0) {
			return ((TextView) view).getText().toString();
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				String text = title(((ViewGroup) view).getChildAt(i));
				if (text != null) {
					return text;
				}
			}
		}
		return null;
	}
}
