package com.lanretix.android.remotesupport.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.lanretix.android.remotesupport.R;
import com.lanretix.android.remotesupport.fragment.ManifestDialogFragment;
import com.lanretix.android.remotesupport.util.ScrollCheckWebView;

/**
 * EULA screen. Accepting it and then the permission list ends with RESULT_OK, and the acceptance
 * is stored, so a later start goes on at once. Declining ends with RESULT_CANCELED. Only the
 * stored acceptance lets the EULA pass.
 */
public class EulaActivity extends BaseActivity implements ManifestDialogFragment.ICallback {
  private static final String TAG = "EulaActivity";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    if (isAccepted()) {
      finishByResult(Activity.RESULT_OK);
      return;
    }

    setContentView(R.layout.eula, R.string.screen_id_eula);

    ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.eula), (view, insets) -> {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        return WindowInsetsCompat.CONSUMED;
      }
      Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.tappableElement() | WindowInsetsCompat.Type.navigationBars());
      view.setPadding(0, systemBars.top, 0, systemBars.bottom);
      return WindowInsetsCompat.CONSUMED;
    });

    // Accept is enabled once the EULA has been scrolled to its end. It then asks for the
    // permission list, whose answer comes back through ICallback.
    final View acceptButton = findViewById(R.id.bt_yes);
    acceptButton.setEnabled(false);
    acceptButton.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        new ManifestDialogFragment().show(getFragmentManager(), TAG);
      }
    });

    findViewById(R.id.bt_no).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        finishByResult(Activity.RESULT_CANCELED);
      }
    });

    ScrollCheckWebView webView = (ScrollCheckWebView) findViewById(R.id.webview);
    webView.setCallback(new ScrollCheckWebView.ICallback() {
      public void onScroll(int left, int top) {
      }

      public void onScrolledEnd() {
        acceptButton.setEnabled(true);
      }
    });
    webView.setWebViewClient(new WebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        // A text too short to scroll never reports its end, so it counts as read once loaded.
        if (!view.canScrollVertically(1)) {
          acceptButton.setEnabled(true);
        }
      }
    });
    webView.loadUrl(getString(R.string.webapi_eula_url));
  }

  /**
   * Both the EULA and the permission list must have been accepted.
   */
  private boolean isAccepted() {
    SharedPreferences preferences = getPreferences(MODE_PRIVATE);
    return preferences.getBoolean(PREFERENCE_EULA_PERMIT, false)
        && preferences.getBoolean(PREFERENCE_MANIFEST_PERMIT, false);
  }

  @Override
  public void onManifestDlgOk() {
    getPreferences(MODE_PRIVATE).edit()
        .putBoolean(PREFERENCE_EULA_PERMIT, true)
        .putBoolean(PREFERENCE_MANIFEST_PERMIT, true)
        .apply();
    finishByResult(Activity.RESULT_OK);
  }

  /**
   * Nothing is stored, and the EULA stays on screen to be accepted or declined.
   */
  @Override
  public void onManifestDlgCanceled() {
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    startActivity(new Intent(getApplicationContext(), RemoteSupportInformationActivity.class));
    return super.onOptionsItemSelected(item);
  }
}
