package com.lanretix.android.remotesupport.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lanretix.android.remotesupport.R;

/**
 * AlertDialog.Builder that shows the title in the app's common custom title layout instead of the
 * platform title.
 */
public class CustomAlertDialogBuilder extends AlertDialog.Builder {

	public CustomAlertDialogBuilder(Context context) {
		super(context);
	}

	/**
	 * Puts the text into the title TextView of common_dialog_custom_title and uses that view as
	 * the dialog's custom title.
	 */
	@Override
	public AlertDialog.Builder setTitle(CharSequence title) {
		View titleView = LayoutInflater.from(getContext()).inflate(R.layout.common_dialog_custom_title, null);
		((TextView) titleView.findViewById(R.id.title)).setText(title);
		return setCustomTitle(titleView);
	}
}
