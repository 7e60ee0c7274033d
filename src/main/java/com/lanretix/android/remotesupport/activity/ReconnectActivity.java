/*
 * Lets the user choose between reconnecting and ending after a failed connection, and hands the
 * choice back to the caller as an activity result. Both outcomes copy a value from the launching
 * intent through IntentFactory: retry copies the session state, and onConfirmAbortAccepted copies
 * the operation log.
 */
package com.lanretix.android.remotesupport.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.lanretix.android.remotesupport.IntentFactory;
import com.lanretix.android.remotesupport.R;

/**
 * Shown when the connection failed. Retry ends with RESULT_OK and the session state, so the caller
 * connects again. Finish (or back) ends with RESULT_CANCELED and the operation log, which the
 * thank-you screen shows.
 */
public class ReconnectActivity extends BaseActivity {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.reconnect, R.string.screen_id_reconnect);
    // The abort result is set in onConfirmAbortAccepted, which this class overrides.
    setAbortButton();

    ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.reconnect), (view, insets) -> {
      // Below Android Q no padding is added, yet the insets are still consumed, so child views do
      // not receive them.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        return WindowInsetsCompat.CONSUMED;
      }
      // Example: a 48 px navigation bar gives a bottom padding of 48; left and right padding are
      // always set to 0.
      Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.tappableElement() | WindowInsetsCompat.Type.navigationBars());
      view.setPadding(0, systemBars.top, 0, systemBars.bottom);
      return WindowInsetsCompat.CONSUMED;
    });

    findViewById(R.id.bt_resume).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        Intent intent = new Intent();
        IntentFactory.setupResolveResultIntent(intent, IntentFactory.getSessionState(getIntent()));
        setResult(Activity.RESULT_OK, intent);
        finish();
      }
    });
  }

  @Override
  protected void onConfirmAbortAccepted() {
    Intent intent = new Intent();
    IntentFactory.setupResolveResultIntent(intent, IntentFactory.getOperationLog(getIntent()));
    setResult(Activity.RESULT_CANCELED, intent);
    finish();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Every menu item opens the information screen, and the return value is still whatever
    // BaseActivity gives.
    startActivity(new Intent(getApplicationContext(), RemoteSupportInformationActivity.class));
    return super.onOptionsItemSelected(item);
  }
}
