/*
 * Drives ClipboardSharing through an OperatorSession under Robolectric and checks the result
 * against the application's clipboard service. Text the operator sends must land on the clipboard,
 * and the clipboard's first item must come back as text when the operator asks for it.
 */
package com.lanretix.android.remotesupport;

import static org.junit.Assert.assertEquals;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.co.telvezo.oru.peer.ClipboardSharing;

@RunWith(RobolectricTestRunner.class)
public class ClipboardSharingJobTest {
	/**
	 * The test reads and writes this clipboard directly, to see what the peer stored and to set
	 * what it should return.
	 */
	private final ClipboardManager clipboard = RuntimeEnvironment.getApplication().getSystemService(ClipboardManager.class);
	private OperatorSession os;
	private ClipboardSharing sharing;

	@Before
	public void setUp() throws Exception {
		os = new OperatorSession();
		sharing = os.peer(ClipboardSharing.class);
	}

	@After
	public void tearDown() throws Exception {
		os.close();
	}

	@Test
	public void textTravelsBothWays() {
		os.call(sharing, "onReceived", "Wi-Fi key: 4F7#zq");
		assertEquals("Wi-Fi key: 4F7#zq", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		// The user copies text on the device; the operator asks for it.
		clipboard.setPrimaryClip(ClipData.newPlainText("note", "注文 4711\nshipped 3 May"));
		// The newline and the non-ASCII characters come back unchanged through onRequested.
		assertEquals("注文 4711\nshipped 3 May", os.call(sharing, "onRequested"));
	}

	@Test
	public void clipboardWithoutTextGivesEmptyOrCoercedText() {
		clipboard.clearPrimaryClip();
		// An emptied clipboard gives "". Setting an empty text from the operator also gives ""
		// back.
		assertEquals("", os.call(sharing, "onRequested"));
		os.call(sharing, "onReceived", "");
		assertEquals("", os.call(sharing, "onRequested"));
		// A copied link reaches the operator as its text.
		clipboard.setPrimaryClip(ClipData.newRawUri("link", Uri.parse("https://support.example.com/case/17")));
		// A URI item has no text of its own, so onRequested gives its coerced string form.
		assertEquals("https://support.example.com/case/17", os.call(sharing, "onRequested"));
	}
}
