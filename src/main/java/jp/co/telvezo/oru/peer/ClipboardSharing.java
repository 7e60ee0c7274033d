package jp.co.telvezo.oru.peer;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.util.Log;

/**
 * Shares text between the operator and the device clipboard: text the operator sends is put on the
 * clipboard, and the clipboard's text is given back when the engine asks for it.
 */
public class ClipboardSharing {
	private static final String TAG = "ClipboardSharing";

	private final Context mContext;
	private final ClipboardManager mClipboardManager;

	public ClipboardSharing(Context context) {
		if (context == null) {
			throw new IllegalArgumentException("context must be not null.");
		}
		mContext = context;
		mClipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	void onInitialized() {}

	void onClosed() {}

	/**
	 * Replaces the clipboard's content with the text the operator sent.
	 */
	void onReceived(String text) {
		Log.i(TAG, "onReceived");
		mClipboardManager.setPrimaryClip(ClipData.newPlainText(TAG, text));
	}

	/**
	 * Gives the first clipboard item as text, or "" when the clipboard holds none (the platform
	 * also gives none to an app that is not in the foreground).
	 */
	String onRequested() {
		Log.i(TAG, "onRequested");
		final ClipData clip = mClipboardManager.getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0) {
			return "";
		}
		final CharSequence text = clip.getItemAt(0).coerceToText(mContext);
		return (text == null) ? "" : text.toString();
	}
}
