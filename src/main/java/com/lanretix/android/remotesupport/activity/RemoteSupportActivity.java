package com.lanretix.android.remotesupport.activity;

import android.os.Build;
import android.os.Bundle;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.lanretix.android.remotesupport.R;

/**
 * Remote support screen. While the session runs it offers to end it, which stops the service.
 * Started as the interrupted screen (mInterrupt, from the interrupted-wait intent) it offers to
 * resume, ending with RESULT_CANCELED so the saved session reconnects, or to finish, ending with
 * RESULT_OK so the saved session is dropped.
 */
public class RemoteSupportActivity extends RemoteSupportControlActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final int rootId;
        if (mInterrupt) {
            setContentView(R.layout.interrupt, R.string.screen_id_interrupt);
            rootId = R.id.interrupt;
            setResumeButton();
        } else {
            setContentView(R.layout.remote_support, R.string.screen_id_remote_support);
            rootId = R.id.remote_support;
        }
        setAbortButton();

        ViewCompat.setOnApplyWindowInsetsListener(findViewById(rootId), (view, insets) -> {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                return WindowInsetsCompat.CONSUMED;
            }
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.tappableElement() | WindowInsetsCompat.Type.navigationBars());
            view.setPadding(0, systemBars.top, 0, systemBars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });
    }

    @Override
    protected void onConfirmAbortAccepted() {
        // The interrupted session is already closed, so there is no service to stop.
        if (mInterrupt) {
            finishByResult(RESULT_OK);
        } else {
            super.onConfirmAbortAccepted();
        }
    }
}
