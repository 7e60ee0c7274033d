/*
 * Drives the file-transfer peer of an operator session through a test host and checks what the
 * device user sees and what the device answers. setUp fakes the storage stats and opens a session.
 * Each test calls peer methods by name through the session and lets the host run queued work. It
 * then reads the latest dialog, the file-transfer notification or the receive folder. After a
 * dialog button is clicked, the test waits for the answer string the session records, so later
 * checks run only after the reply has gone out.
 */
package com.lanretix.android.remotesupport;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import jp.co.telvezo.oru.NativeRemoteTask;
import jp.co.telvezo.oru.peer.FileTransfer;

@RunWith(RobolectricTestRunner.class)
public class OruServiceFileTransferTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Folder where the pushed files are expected: a directory named after the package, under
	 * external storage.
	 */
	private final File folder = new File(Environment.getExternalStorageDirectory(), app.getPackageName());
	private Host host;
	private Operator op;
	private NativeRemoteTask.Session s;
	private FileTransfer ft;

	@Before
	public void setUp() throws Exception {
		// Both volumes get 100 blocks, all free and available. At Robolectric's 4096-byte block
		// size that is 409600 bytes, so a request of 4096 fits and one of 409601 is one byte too
		// many.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 100, 100);
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 100, 100);
		host = new Host();
		op = new Operator();
		s = OperatorSession.open(host, op, new Intent());
		ft = s.getPeer(FileTransfer.class);
	}

	@After
	public void tearDown() throws Exception {
		OperatorSession.stopToThankyou(host);
		op.close();
	}

	/**
	 * Calls the peer method, lets the host run what it queued, and returns the newest alert
	 * dialog.
	 */
	private AlertDialog ask(String method, Object... args) {
		s.call(ft, method, args);
		host.settle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String message(String method, Object... args) {
		return shadowOf(ask(method, args)).getMessage().toString();
	}

	/**
	 * Writes the content to the path the peer hands out, reports it as pushed under the given
	 * name, and checks that the temporary file was moved away. Returns the folder's entry names
	 * joined by commas; this needs the folder to exist, because list() gives null otherwise.
	 */
	private String push(String name, String content) throws Exception {
		File temp = new File((String) s.call(ft, "onGetExternalPath"));
		temp.getParentFile().mkdirs();
		Files.writeString(temp.toPath(), content);
		s.call(ft, "onFilePushed", name, temp.getPath());
		assertFalse(temp.exists());
		return String.join(",", folder.list());
	}

	private Notification notification() {
		return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(R.string.notify_id_file_transfer);
	}

	private String progress() {
		// Builds the notification's remote views into a throwaway layout so the progress text can
		// be read as it would be shown.
		TextView text = notification().contentView.apply(app, new FrameLayout(app)).findViewById(R.id.progress_text);
		return text.getText().toString();
	}

	@Test
	public void acceptedFileIsReceivedUnderAFreeName() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		AlertDialog dialog = ask("onFileTransferEvent", 4096);
		assertEquals("The operator wants to send a file to this device. Accept?", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waits until the permit answer is recorded before the transfer is started.
		host.settleUntil(() -> s.getAnswers().contains("permitFileTransfer(true)"), Host.WAIT_MS);
		s.call(ft, "onStarted", 200);
		s.call(ft, "onFileReceived", 50);
		assertEquals(R.drawable.file_received, notification().icon);
		// 50 of 200 bytes received gives 50 / 200 = 25%.
		assertEquals("25%", progress());
		assertEquals("a.txt", push("a.txt", "first"));
		// File.list() has no fixed order, so either order is accepted. The second push of a.txt is
		// stored as a(1).txt, not over the first file.
		assertTrue(push("a.txt", "second").matches("a(\\(1\\))?\\.txt,a(\\(1\\))?\\.txt"));
		assertEquals("second", Files.readString(new File(folder, "a(1).txt").toPath()));
		s.call(ft, "onStopped");
		assertEquals(R.drawable.file_receive_complete, notification().icon);
		assertEquals("File received", notification().tickerText);

		// A file of 40 MB, 30 MB of it received; the ongoing notification can be taken away.
		s.call(ft, "onStarted", 40000000);
		s.call(ft, "onFileReceived", 30000000);
		// 30000000 / 40000000 = 75%.
		assertEquals("75%", progress());
		((FileTransferNotification) ReflectionHelpers.getField(host.service(OruService.class), "mFileTransferNotification")).cancel();
		// Cancelling the service's notification helper, read by reflection from its private field,
		// leaves no notification under the id.
		assertNull(notification());
	}

	@Test
	public void storageProblemsAreToldAndRefused() throws Exception {
		// No storage state has been set yet, and in that default state the test expects the
		// removed-card refusal.
		assertEquals("The SD card has been removed. The file cannot be received.", message("onFileTransferEvent", 1));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The card is mounted, but 409601 bytes exceed the 409600 registered for it.
		assertEquals("There is not enough space on the SD card to receive the file.", message("onFileTransferEvent", 409601));
		// Internal storage now has no free or available blocks, so even a 1-byte file is refused.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 0, 0);
		assertEquals("There is not enough internal storage to receive the file.", message("onFileTransferEvent", 1));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_SHARED);
		assertEquals("The SD card is shared over USB. The file cannot be received.", message("onFileTransferEvent", 1));
		ShadowEnvironment.setExternalStorageState("unknown");
		assertEquals("The file cannot be received.", message("onFileTransferEvent", 1));
		AlertDialog busy = ask("onBusied");
		assertEquals("Another file is being received. The file cannot be received now.",
				shadowOf(busy).getMessage().toString());
		// Dismissing the busy notice sends a refusal to the operator.
		busy.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settleUntil(() -> s.getAnswers().contains("permitFileTransfer(false)"), Host.WAIT_MS);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A name that climbs out of the folder leaves the folder empty and writes nothing beside
		// it.
		assertEquals("", push("../outside.txt", "x"));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "outside.txt").exists());
		s.call(ft, "onCanceled");
		assertEquals(R.drawable.file_receive_cancel, notification().icon);
		assertEquals("File transfer cancelled", notification().tickerText);
	}
}
