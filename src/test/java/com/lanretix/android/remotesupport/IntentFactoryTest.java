/*
 * Checks that IntentFactory.getMode picks one mode from the extras an intent carries, by a fixed
 * order. Extras from each factory method are merged into one launcher intent in rising priority,
 * and after each merge the mode must be the newest one. It also checks that the activity's
 * reconnect intent carries no mode, that removing the EULA extra clears the mode, and that a mode
 * counts by the presence of its extra, not by its value.
 */
package com.lanretix.android.remotesupport;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.lanretix.android.remotesupport.webapi.OperatorEndPoint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IntentFactoryTest {
	@Test
	public void modeGoesByFixedPriority() {
		Application app = RuntimeEnvironment.getApplication();
		// A service built by Robolectric but not started gives the Service context that the
		// thank-you, remote support and service reconnect factories take.
		Service service = Robolectric.buildService(OruService.class).get();
		// These checks read only the mode, so the endpoint's port and session id never matter
		// here.
		SessionState state = new SessionState(new OperatorEndPoint("localhost", 40300, false, "s-300"));

		// The launcher's intent, then each mode of higher priority joining it, takes over the mode.
		Intent intent = IntentFactory.createResumeIntent(app);
		assertEquals(IntentFactory.MODE_UNKNOWN, IntentFactory.getMode(intent));
		IntentFactory.setupEulaIntent(intent);
		assertEquals(IntentFactory.MODE_EULA, IntentFactory.getMode(intent));
		// putExtras copies the other intent's extras in and keeps those already there, so every
		// earlier mode extra stays and getMode has to rank them.
		intent.putExtras(IntentFactory.createRemoteSupportInformationIntent(app, true));
		assertEquals(IntentFactory.MODE_INTERRUPT_SUPPORT, IntentFactory.getMode(intent));
		intent.putExtras(IntentFactory.createRemoteControlInterruptIntent(app, true));
		assertEquals(IntentFactory.MODE_INTERRUPT, IntentFactory.getMode(intent));
		intent.putExtras(IntentFactory.createAutoReconnectIntent(app, state, false));
		assertEquals(IntentFactory.MODE_AUTO_RECONNECT, IntentFactory.getMode(intent));
		intent.putExtras(IntentFactory.createRemoteSupportIntent(service));
		assertEquals(IntentFactory.MODE_REMOTE_SUPPORT, IntentFactory.getMode(intent));
		intent.putExtras(IntentFactory.createThankyouIntent(service, new String[] {"log"}));
		assertEquals(IntentFactory.MODE_THANKYOU, IntentFactory.getMode(intent));
		intent.putExtras(IntentFactory.createReconnectIntent(service, state));
		assertEquals(IntentFactory.MODE_RECONNECT, IntentFactory.getMode(intent));

		// Only the service's intents carry a mode; an activity's reconnect intent names its screen.
		assertEquals(IntentFactory.MODE_UNKNOWN, IntentFactory.getMode(IntentFactory.createReconnectIntent(app, state)));
		// A removed EULA mode leaves no mode; a mode set to false still counts.
		Intent launcher = IntentFactory.createResumeIntent(app);
		IntentFactory.setupEulaIntent(launcher);
		IntentFactory.removeEulaIntent(launcher);
		assertEquals(IntentFactory.MODE_UNKNOWN, IntentFactory.getMode(launcher));
		assertEquals(IntentFactory.MODE_EULA, IntentFactory.getMode(new Intent().putExtra("eula", false)));
	}
}
