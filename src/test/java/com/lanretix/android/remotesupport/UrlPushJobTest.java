/*
 * Checks that a URL pushed through a session's UrlPush peer is announced and handed outside the
 * app as a VIEW intent with FLAG_ACTIVITY_NEW_TASK. The second test builds its own UrlPush from
 * the application context. The third test pushes several URLs, including a null one, and checks
 * what each produces.
 */
package com.lanretix.android.remotesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

import jp.co.telvezo.oru.peer.UrlPush;

@RunWith(RobolectricTestRunner.class)
public class UrlPushJobTest {
	private OperatorSession mSession;

	@Before
	public void setUp() throws Exception {
		mSession = new OperatorSession();
	}

	@After
	public void tearDown() throws Exception {
		mSession.close();
	}

	@Test
	public void pushedUrlIsAnnouncedAndOpenedInTheBrowser() throws Exception {
		mSession.call(mSession.peer(UrlPush.class), "onUrlPushed", "https://support.example.com/faq?id=7");

		// outside() holds the intents the app sent out through Host, so one URL gives one intent.
		assertEquals(1, mSession.host.outside().size());
		Intent view = mSession.host.outside().get(0);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://support.example.com/faq?id=7", view.getDataString());
		assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		// end() returns the session's recorded texts in order: one "URL received" after
		// "Connected".
		assertEquals(Arrays.asList("Connected", "URL received"), mSession.end());
	}

	@Test
	public void fromTheApplicationContextTheUrlOpensInANewTask() throws Exception {
		// Built from the application context rather than taken from the session.
		UrlPush urlPush = new UrlPush(RuntimeEnvironment.getApplication(), mSession.host.service(OruService.class));
		mSession.call(urlPush, "onUrlPushed", "https://support.example.com/");
		assertEquals(1, mSession.host.outside().size());
		assertTrue((mSession.host.outside().get(0).getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void eachUrlOpensInTurnAndAMissingOneIsOnlyAnnounced() throws Exception {
		UrlPush urlPush = mSession.peer(UrlPush.class);
		mSession.call(urlPush, "onUrlPushed", "tel:0312345678");
		// The cast passes one null argument instead of a null varargs array; the null URL is
		// announced but sends no intent.
		mSession.call(urlPush, "onUrlPushed", (Object) null);
		mSession.call(urlPush, "onUrlPushed", "market://details?id=com.example.viewer");

		// Only the two real URLs produce intents, in the order they were pushed.
		assertEquals(2, mSession.host.outside().size());
		assertEquals("tel:0312345678", mSession.host.outside().get(0).getDataString());
		assertEquals("market://details?id=com.example.viewer", mSession.host.outside().get(1).getDataString());
		assertEquals(Arrays.asList("Connected", "URL received", "URL received", "URL received"), mSession.end());
	}
}
