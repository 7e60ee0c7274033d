/*
 * Relays file-transfer events from the peer session to an ICallback and handles the local disk
 * side of a transfer. onGetExternalPath builds a temp file path under the app's folder on external
 * storage and stores it. onFilePushed later copies the received temp file into that folder under a
 * name that does not clash with existing files, then deletes the temp file. onCanceled, onErrored
 * and onBusied delete the same temp file before notifying. onFileTransferEvent answers a request
 * with a status code computed from storage state and free space.
 */
package jp.co.telvezo.oru.peer;

import android.app.Service;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

public class FileTransfer {
	private final String TAG = "FileTransfer";
	/**
	 * Status codes passed to ICallback.onFileTransferRequested; NONE means external storage is
	 * mounted and both volumes have room for the requested size.
	 */
	public static final int NONE = 0;
	public static final int ERROR = 1;
	public static final int NO_SPACE_INTERNAL = 2;
	public static final int NO_SPACE_EXTERNAL = 3;
	public static final int MEDIA_UNMOUNTED = 4;
	public static final int MEDIA_REMOVED = 5;
	public static final int MEDIA_SHARED = 6;
	public static final int BUSY = 7;

	private final String TEMP_FILE_NAME = "/filetransfer.temp";
	/**
	 * Set only by onGetExternalPath and read by removeTempFile, so temp-file cleanup acts on
	 * whatever path the last onGetExternalPath call stored.
	 */
	private String TEMP_FILE_PATH = "";

	private final Service mService;

	public interface ICallback {
		void onFileTransferRequested(int errorCode);
		void onFileTransferStarted(int size);
		void onFileReceived(int blockSize);
		void onFileTransferStopped();
		void onFileTransferCanceled();
		void onFileTransferErrored();
		void onFileTransferBusied();
	}

	private final ICallback mCallback;

	public FileTransfer(Service service, ICallback callback) {
		if (service == null) {
			throw new IllegalArgumentException("service must be not null.");
		}
		if (callback == null) {
			throw new IllegalArgumentException("callback must be not null.");
		}

		mService = service;
		mCallback = callback;
	}

	void onInitialized() {
		Log.i(TAG, "onInitialized");
	}

	void onCanceled() {
		removeTempFile();
		mCallback.onFileTransferCanceled();
	}

	void onErrored() {
		removeTempFile();
		mCallback.onFileTransferErrored();
	}

	void onBusied() {
		removeTempFile();
		mCallback.onFileTransferBusied();
	}

	void onClosed() {
		Log.i(TAG, "onClosed");
	}

	void onStarted(int fileSize) {
		Log.i(TAG, "onStarted fileSize=" + fileSize);
		mCallback.onFileTransferStarted(fileSize);
	}

	void onFileReceived(int blockSize) {
		Log.i(TAG, "onFileReceived blockSize=" + blockSize);
		mCallback.onFileReceived(blockSize);
	}

	void onStopped() {
		Log.i(TAG, "onStopped");
		mCallback.onFileTransferStopped();
	}

	void onFilePushed(String fileName, String tempFilePath) {
		Log.i(TAG, "fileName:" + fileName);

		String pathSdCard = Environment.getExternalStorageDirectory().getPath();
		if (pathSdCard.equals("")) {
			/*
			if memory card is not mounted, then
			 return. (== do not copy the file.)
			*/
			removeTempFile();

			return;
		}

		// Files land in a folder named after the app package at the root of external storage,
		// created with its parents if absent.
		String destinationDirectory = pathSdCard + "/" + mService.getPackageName();
		File file = new File(destinationDirectory);
		String destinationFilePath = destinationDirectory + "/" + fileName;
		if (!file.exists())
			file.mkdirs();

		// Picks a free name by numbering before the last dot: if "a.txt" exists it tries
		// "a(1).txt", then "a(2).txt"; a name without a dot gets the number appended, as "a(1)".
		// Each try rebuilds from the original fileName, so numbers do not stack.
		int appendNum = 0;
		while (isFileExist(destinationFilePath)) {
			appendNum++;
			int index = fileName.lastIndexOf(".");
			if (index != -1) {
				int fileNameLength = fileName.length();
				String extPath = fileName.substring(index, fileNameLength);
				String nameAndExtPath = fileName.substring(0, index)
						+ "("
						+ appendNum
						+ ")"
						+ extPath;

				destinationFilePath = destinationDirectory
						+ "/"
						+ nameAndExtPath;

			} else {
				destinationFilePath = destinationDirectory
						+ "/"
						+ fileName
						+ "("
						+ appendNum
						+ ")";
			}
		}

		// Canonical paths resolve ".." and links, so a name such as "../x" that would land outside
		// the destination folder is refused and the temp file is dropped.
		if (!isInsideDirectory(destinationDirectory, destinationFilePath)) {
			Log.e(TAG, "invalid file name:" + fileName);
			removeTempFile();

			return;
		}

		FileChannel inputChannel = null;
		FileChannel outputChannel = null;
		try {
			inputChannel = new FileInputStream(tempFilePath).getChannel();
			outputChannel = new FileOutputStream(destinationFilePath).getChannel();
		} catch (FileNotFoundException err) {
			Log.e(TAG, err.toString());
			return;
		}

		try {
			// Copies the whole temp file in one channel transfer; the temp file is removed only
			// after both channels close without an exception.
			inputChannel.transferTo(0, inputChannel.size(), outputChannel);
			inputChannel.close();
			outputChannel.close();
			removeTempFile();

		} catch (IOException err) {
			Log.e(TAG, err.toString());
		}

	}

	void onFileTransferEvent(int size) {
		Log.i(TAG, "invokeFileTransferEvent called.");
		// Callers get one of the status constants rather than a yes/no answer.
		mCallback.onFileTransferRequested(getExternalStorageState(size));
	}

	/**
	 * removeTempFile can delete nothing until this has stored a path; when the external storage
	 * path is empty, the previously stored path is returned unchanged.
	 */
	String onGetExternalPath() {
		Log.i(TAG, "onGetExternalPath()");
		String pathSdCard = Environment.getExternalStorageDirectory().getPath();
		if (!pathSdCard.equals("")) {
			TEMP_FILE_PATH = pathSdCard
					+ "/"
					+ mService.getPackageName()
					+ TEMP_FILE_NAME;
		}

		return TEMP_FILE_PATH;
	}

	void onNotificationEvent() {
		Log.i(TAG, "invokeNotificationEvent called.");
	}

	// / Private Methods ///
	private void removeTempFile() {
		File file = new File(TEMP_FILE_PATH);
		if (file.exists()) {
			if (file.delete()) {
				Log.i(TAG, "It succeeded in deleting the file.");
			} else {
				Log.e(TAG, "It failed in the deletion of the file.");
			}
		} else {
			Log.i(TAG, "The file is not found.");
		}
	}

	private boolean isInsideDirectory(String directory, String filePath) {
		try {
			String base = new File(directory).getCanonicalPath();
			String target = new File(filePath).getCanonicalPath();
			// Appending the separator keeps a sibling such as "/dir2/x" from matching base "/dir";
			// the folder itself also fails, since only paths below it pass, and an IOException
			// counts as outside.
			return target.startsWith(base + File.separator);
		} catch (IOException err) {
			Log.e(TAG, err.toString());
			return false;
		}
	}

	private boolean isFileExist(String filePath) {
		File file = new File(filePath);
		if (file.exists())
			return true;
		else
			return false;
	}

	/**
	 * Free bytes on the data partition as block size times available blocks in long arithmetic;
	 * e.g. 4096-byte blocks with 250000 free give 1024000000.
	 */
	@SuppressWarnings("deprecation")
	private long getMemoryInternal() {
		File path = new File(Environment.getDataDirectory().getAbsolutePath());
		StatFs stat = new StatFs(path.getAbsolutePath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return (blockSize * availableBlocks);
	}

	/**
	 * Same calculation as getMemoryInternal, for the external storage root.
	 */
	@SuppressWarnings("deprecation")
	private long getMemorySdCard() {
		File path = new File((Environment.getExternalStorageDirectory()
				.getAbsolutePath()));
		StatFs stat = new StatFs(path.getAbsolutePath());
		long blockSize = stat.getBlockSize();
		long availableBlocks = stat.getAvailableBlocks();
		return (blockSize * availableBlocks);
	}

	private int getExternalStorageState(int size) {
		String externalStorageState = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
			// External space is checked before internal, so when both are short the result is
			// NO_SPACE_EXTERNAL.
			if (getMemorySdCard() < size) {
				return NO_SPACE_EXTERNAL;
			} else if (getMemoryInternal() < size) {
				return NO_SPACE_INTERNAL;
			} else {
				return NONE;
			}
		} else if (Environment.MEDIA_UNMOUNTED.equals(externalStorageState)) {
			return MEDIA_UNMOUNTED;
		} else if (Environment.MEDIA_REMOVED.equals(externalStorageState)) {
			return MEDIA_REMOVED;
		} else if (Environment.MEDIA_SHARED.equals(externalStorageState)) {
			return MEDIA_SHARED;
		} else {
			// Any state other than the four listed, such as read-only media, ends here.
			return ERROR;
		}
	}

}
