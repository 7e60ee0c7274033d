/*
 * Shows the end-of-session screen: a completion message, then the operation log carried by the
 * launch intent, newest entry first. Each creation also starts two foreground-service intents
 * built by IntentFactory, one to clear and one to stop the interrupted view. The quit button and a
 * confirmed abort both return RESULT_CANCELED to the caller.
 */
package com.lanretix.android.remotesupport.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.lanretix.android.remotesupport.IntentFactory;
import com.lanretix.android.remotesupport.R;

public class ThankyouActivity extends BaseActivity {
  private static final String TAG = "ThankyouActivity";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.thankyou, R.string.screen_id_thankyou);
    setBackKeyAsAbort(false);

    findViewById(R.id.bt_quit).setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        setResult(Activity.RESULT_CANCELED);
        finish();
      }
    });

    ViewCompat.setOnApplyWindowInsetsListener(this.findViewById(R.id.thankyou),(rootView, windowInsets) -> {
        // Below Android Q the insets are consumed with no padding change; from Q on, the root gets
        // top and bottom padding from the combined tappable-element and navigation-bar insets,
        // with horizontal padding zeroed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return WindowInsetsCompat.CONSUMED;
        }
        
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.tappableElement() | WindowInsetsCompat.Type.navigationBars());
        rootView.setPadding(0,insets.top,0,insets.bottom);

        return WindowInsetsCompat.CONSUMED;
    });

    TextView textView = (TextView) findViewById(R.id.Log);
    textView.append(getString(R.string.notify_finished));
    textView.append("\n");

    String[] log = IntentFactory.getOperationLog(getIntent());
    if (log.length > 0) {
      // Entries are appended from the last array index down, one per line; for example
      // ["a","b","c"] shows c, b, a.
      int i = log.length - 1;
      for (; i >= 0; i--) {
        textView.append(log[i]);
        textView.append("\n");
      }
    }

    findViewById(R.id.ScrollView01).setOnTouchListener(new View.OnTouchListener() {
      public boolean onTouch(View v, MotionEvent event) {
        // On ACTION_DOWN, when the content is taller than the view, parents are asked not to
        // intercept, so the drag scrolls this view.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
          ScrollView scrollView = (ScrollView) v;
          if (scrollView.getChildAt(0).getHeight() > scrollView.getHeight()) {
            scrollView.requestDisallowInterceptTouchEvent(true);
          }
        }
        return v.onTouchEvent(event);
      }
    });

    // These run on every onCreate, including recreation, and the started services must call
    // startForeground promptly as Android requires.
    startForegroundService(IntentFactory.createClearIntent(this));
    startForegroundService(IntentFactory.createStopInterruptedViewIntent(this));
  }
  
  @Override
  protected void onConfirmAbortCompleted(boolean aborted) {
    // Only a confirmed abort closes the screen, with the same CANCELED result the quit button
    // gives.
    if (aborted) {
      setResult(Activity.RESULT_CANCELED);
      finish();
    }
  }
  
  /**
   * Every menu item opens the information screen.
   */
  public boolean onOptionsItemSelected(MenuItem item) {
    Intent intent = new Intent(getApplicationContext(), RemoteSupportInformationActivity.class);
    startActivity(intent);
    
    return super.onOptionsItemSelected(item);
  }
}
