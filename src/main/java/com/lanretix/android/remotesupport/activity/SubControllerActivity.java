/*
 * Runs a chain of child screens, each started with startActivityForResult under its own request
 * code, and moves to the next screen from the result. onCreate picks the first screen from the
 * launch intent's mode, and onActivityResult sends each result to an onComplete handler, which
 * starts another screen or finishes. The handlers share state through the application object (the
 * intent and connected SMS UIDs) and through the flags set by setSmsSupportConnecting and
 * setEndSmsSupport. A SessionState popped from Preferences decides whether to auto-reconnect
 * instead of showing the EULA. Any result code other than OK or CANCELED shows a fatal-error
 * dialog that ends the activity.
 */
package com.lanretix.android.remotesupport.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lanretix.android.remotesupport.IntentFactory;
import com.lanretix.android.remotesupport.OruApplication;
import com.lanretix.android.remotesupport.R;
import com.lanretix.android.remotesupport.SessionState;
import com.lanretix.android.remotesupport.util.Preferences;

public class SubControllerActivity extends BaseActivity {
  /**
   * Request codes passed to startActivityForResult; onActivityResult matches them back to their
   * handlers, so each value must stay distinct.
   */
  private static final int EULA_FORM = 10;
  private static final int RESERVE_FORM = 20;
  private static final int RESOLVE_FORM = 30;
  private static final int CONNECT_FORM = 40;
  private static final int REMOTE_SUPPORT_FORM = 50;
  private static final int THANKYOU_FORM = 70;
  private static final int RECONNECT_FORM = 80;
  
  private static final int REBOOT_PERMISSION_FORM = 90;
  private static final int INTERRUPT_FORM = 100;
  /**
   * Built once in onCreate so processUnexpectedResultCode can show it from any handler; its OK
   * button and its dismissal both finish this activity.
   */
  private Dialog mFatalErrorDialog = null;
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.main, R.string.screen_id_main);
    setBackKeyAsAbort(false);

    // Created before any child screen is launched, so it already exists when the first result
    // arrives.
    mFatalErrorDialog = createFatalErrorDialog();

    Intent intent = getIntent();
    switch (IntentFactory.getMode(intent)) {
      case IntentFactory.MODE_EULA:
        // The EULA data is removed from the launch intent first; then startEulaActivity either
        // auto-reconnects a saved session or shows the EULA.
        IntentFactory.removeEulaIntent(intent);
        startEulaActivity();
      
        break;
      case IntentFactory.MODE_THANKYOU:
        startThankyouActivity(IntentFactory.createThankyouIntent(this, intent));
      
        break;
      case IntentFactory.MODE_RECONNECT:
        startActivityForResult(IntentFactory.createReconnectIntent(this, intent), RECONNECT_FORM);
      
        break;
      case IntentFactory.MODE_REMOTE_SUPPORT:
        startActivityForResult(IntentFactory.createRemoteSupportIntent(this), REMOTE_SUPPORT_FORM);
      
        break;
      case IntentFactory.MODE_AUTO_RECONNECT:
        // In auto-reconnect mode the launch intent itself serves as the connect data.
        startConnectActivity(getIntent());
        
        break;
      case IntentFactory.MODE_INTERRUPT_SUPPORT:
        // Only a fresh creation starts the interrupt screen; when savedInstanceState is present
        // the request is just logged, so a recreated activity does not open a second interrupt
        // screen.
        if (savedInstanceState == null) {
          startActivityForResult(IntentFactory.createRemoteControlInterruptIntent(this, false), INTERRUPT_FORM);
        } else {
          Log.i("SubControllerActivity", "request ignored.");
        }
        
        break;
      default:
        // An unknown mode closes the activity only on first creation; a recreated instance stays
        // alive to receive results from screens it already launched.
        if (savedInstanceState == null) {
          finish();
        }
    }
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A request code with no case here is ignored.
    switch (requestCode) {
      case EULA_FORM:
        onCompleteEula(resultCode, data);
        break;
      case RESERVE_FORM:
        onCompleteReserve(resultCode, data);
        break;
      case RESOLVE_FORM:
        onCompleteResolve(resultCode, data);
        break;
      case CONNECT_FORM:
        onCompleteConnect(resultCode, data);
        break;
      case REMOTE_SUPPORT_FORM:
        onCompleteRemoteSupport(resultCode, data);
        break;
      case RECONNECT_FORM:
        onCompleteReconnect(resultCode, data);
        break;
      case REBOOT_PERMISSION_FORM:
        onCompleteRebootSupport(resultCode, data);
        break;
      case THANKYOU_FORM:
        onCompleteThankyou(resultCode, data);
        break;
      case INTERRUPT_FORM:
        onCompleteInterrupt(resultCode, data);
        break;
    }
  }
  
  private Dialog createFatalErrorDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(R.string.fatal_error);
    builder.setOnKeyListener(getDialogOnKeyListener());
    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
        finish();
      }
    });
    
    AlertDialog dialog = builder.create();
    // Finishing on dismiss also covers the dialog being closed without the OK button.
    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
      public void onDismiss(DialogInterface dialog) {
        finish();
      }
    });
    
    return dialog;
  }

  private void onCompleteEula(int resultCode, Intent data) {
    switch (resultCode) {
      case Activity.RESULT_OK:
        // With an SMS UID from the launch intent, the reserve screen is started under
        // RESOLVE_FORM, so its result goes straight to onCompleteResolve and, on OK, to the
        // connect screen, bypassing onCompleteReserve.
        String smsUid = ((OruApplication) getApplication()).getIntentSmsUid();
        Intent intent = IntentFactory.createReserveIntent(this);                      
        if (smsUid != null) {
          startActivityForResult(intent, RESOLVE_FORM);
        } else {
          startActivityForResult(intent, RESERVE_FORM);
        }
      
        break;
      case Activity.RESULT_CANCELED:
        finish();
        
        break;
      default:
        processUnexpectedResultCode(resultCode);
    }
  }

  private void onCompleteReserve(int resultCode, Intent data) {
    // The connecting flag is cleared before the result is checked, so it resets whatever the
    // outcome.
    setSmsSupportConnecting(false);

    switch (resultCode) {
      case Activity.RESULT_OK:
        startActivityForResult(IntentFactory.createResolveIntent(this, data), RESOLVE_FORM);
        
        break;
      case Activity.RESULT_CANCELED:
        finish();
        
        break;
      default:
        processUnexpectedResultCode(resultCode);
    }
  }
  
  private void onCompleteResolve(int resultCode, Intent data) {
    switch (resultCode) {
      case Activity.RESULT_OK:
        startConnectActivity(data);
        
        break;
      case Activity.RESULT_CANCELED:
        finish();

        break;
      default:
        processUnexpectedResultCode(resultCode);
    }
  }

  /**
   * Opens the interrupt screen (flag true) under REMOTE_SUPPORT_FORM; because
   * onCompleteRemoteSupport and onCompleteRebootSupport reopen it on CANCELED, the loop ends only
   * on OK or an unexpected code.
   */
  private void stockRemoteSupportForm() {
    Intent intent = IntentFactory.createRemoteControlInterruptIntent(this, true);
    startActivityForResult(intent, REMOTE_SUPPORT_FORM);
  }
  
  private void onCompleteConnect(int resultCode, Intent data) {
    switch (resultCode) {
      case Activity.RESULT_OK:
        stockRemoteSupportForm();
        
        break;
      case Activity.RESULT_CANCELED:
        finish();
        
        break;
      default:
        processUnexpectedResultCode(resultCode);
    }
  }
  
  private void onCompleteRemoteSupport(int resultCode, Intent data) {
    switch (resultCode) {
      case Activity.RESULT_OK:
        finish();

        break;
      case Activity.RESULT_CANCELED:
        stockRemoteSupportForm();
        
        break;
      default:
        processUnexpectedResultCode(resultCode);
    }
  }
  
  private void onCompleteInterrupt(int resultCode, Intent data) {
    switch (resultCode) {
      case Activity.RESULT_OK:
        Preferences.pop(this);
        
        finish();
        break;
      case Activity.RESULT_CANCELED:
        // setConnectedSmsUid must come before startConnectActivity, which reads the connected UID
        // to decide whether to set the connecting flag.
        SessionState ss = Preferences.pop(this);
        if (ss != null) {
          ((OruApplication) getApplication()).setConnectedSmsUid(ss.getSmsUid());
          startConnectActivity(IntentFactory.createAutoReconnectIntent(this, ss, false));
        } else {
          finish();
        }
        
        break;
      default:
        processUnexpectedResultCode(resultCode);
    }
  }
  
  private void onCompleteReconnect(int resultCode, Intent data) {
    switch (resultCode) {
      case Activity.RESULT_OK:
        startConnectActivity(data);
        
        break;
      case Activity.RESULT_CANCELED:
        // A cancelled reconnect goes to the thank-you screen, passing on the reconnect result
        // data.
        startThankyouActivity(data);
        
        break;
      default:
        processUnexpectedResultCode(resultCode);
    }
  }
  
  private void onCompleteRebootSupport(int resultCode, Intent data) {
    switch (resultCode) {
      case Activity.RESULT_OK:
        finish();

        break;
      case Activity.RESULT_CANCELED:
        stockRemoteSupportForm();
        
        break;
      default:
        processUnexpectedResultCode(resultCode);
    }
  }
  
  private void onCompleteThankyou(int resultCode, Intent data) {
    // Flags and both UIDs are reset before the switch, so the session state is cleared even when
    // the result code is unexpected.
    setSmsSupportConnecting(false);
    setEndSmsSupport(false);

    OruApplication app = (OruApplication) getApplication();
    app.setConnectedSmsUid(null);
    app.setIntentSmsUid(null);
    
    switch (resultCode) {
      case Activity.RESULT_OK:
        finish();

        break;
      case Activity.RESULT_CANCELED:
        finish();

        break;
      default:
        processUnexpectedResultCode(resultCode);
    }
  }
  
  private void processUnexpectedResultCode(int resultCode) {
    Log.e("SubControllerActivity", String.format("catch unexpected resultCode: %1$d", new Object[]{ Integer.valueOf(resultCode) }));

    try {
      // show() can throw if the activity's window is no longer valid; the error is only logged.
      mFatalErrorDialog.show();
    } catch (Exception ex) {
      Log.e("SubControllerActivity", ex.toString());
    }
  }
  
  private void startEulaActivity() {
    SessionState ss = Preferences.pop(this);
    OruApplication app = (OruApplication) getApplication();
    // The connecting flag is set when the activity was launched with an SMS UID, whichever branch
    // follows.
    if (app.getIntentSmsUid() != null) {
      setSmsSupportConnecting(true);
    }
    
    if (ss != null) {
      app.setConnectedSmsUid(ss.getSmsUid());
      // The saved session is resumed with plain startActivity, so no result comes back here and
      // the EULA is skipped.
      startActivity(IntentFactory.createAutoReconnectIntent(this, ss, false));

    } else {
      startActivityForResult(IntentFactory.createEulaIntent(this), EULA_FORM);
    }
  }
  
  private void startConnectActivity(Intent data) {
    if (((OruApplication) getApplication()).getConnectedSmsUid() != null) {
      setSmsSupportConnecting(true);
    }
    
    Intent intent = IntentFactory.createConnectIntent(this, data);
    startActivityForResult(intent, CONNECT_FORM);
  }
  
  private void startThankyouActivity(Intent data) {
    // The end flag is true only when a connected SMS UID exists at this point.
    setEndSmsSupport(((OruApplication) getApplication()).getConnectedSmsUid() != null);

    Intent intent = IntentFactory.createThankyouIntent(this, data);
    startActivityForResult(intent, THANKYOU_FORM);
  }
}
