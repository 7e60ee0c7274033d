/*
 * Builds and reads the Intents that move a remote-support flow between its activities and
 * services, keeping every extra key private so callers go through these methods. When the Context
 * is a Service, most builders target SubControllerActivity with task flags plus a marker extra
 * naming the step. Otherwise they target that step's own activity. getMode reads the markers back
 * in a fixed priority order. Readers such as getReserveResult, getSessionState and getOperationLog
 * pull payload extras back out, and the is...Intent checks log an error and return false for a
 * null Intent.
 */
package com.lanretix.android.remotesupport;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanretix.android.remotesupport.activity.ConnectActivity;
import com.lanretix.android.remotesupport.activity.EulaActivity;
import com.lanretix.android.remotesupport.activity.ReconnectActivity;
import com.lanretix.android.remotesupport.activity.RemoteSupportActivity;
import com.lanretix.android.remotesupport.activity.RemoteSupportInformationActivity;
import com.lanretix.android.remotesupport.activity.RemoteSupportLicensesActivity;
import com.lanretix.android.remotesupport.activity.RemoteSupportPrivacyPolicyActivity;
import com.lanretix.android.remotesupport.activity.ReserveActivity;
import com.lanretix.android.remotesupport.activity.ResolveActivity;
import com.lanretix.android.remotesupport.activity.SubControllerActivity;
import com.lanretix.android.remotesupport.activity.ThankyouActivity;

public class IntentFactory {
  private static final String TAG = "IntentFactory";

  /**
   * getMode tests its markers only for presence, so any stored value, even false, selects the
   * mode. The clear, stop-view, start and skip-EULA keys are instead read as booleans that default
   * to false.
   */
  private static final String EXTRA_KEY_START = "start_remote_support";
  private static final String EXTRA_KEY_INTERRUPT = "interrupt_view";
  private static final String EXTRA_KEY_INTERRUPTED = "interrupted_view";
  private static final String EXTRA_KEY_AUTO_RECONNECT = "auto_reconnect";
  private static final String EXTRA_KEY_SESSION_STATE = "SessionState";
  private static final String EXTRA_KEY_CLEAR = "clear";
  private static final String EXTRA_KEY_COOKIE = "Cookie";
  private static final String EXTRA_KEY_HTML_CONTENT = "HtmlContent";
  private static final String EXTRA_KEY_RECEIPT_NUMBER = "Number";
  private static final String EXTRA_KEY_OPERATION_LOG = "OperationLog";
  private static final String EXTRA_KEY_STOP_INTERRUPTED_VIEW = "stop_interuppted_view";
  private static final String EXTRA_KEY_SKIP_EULA = "skip_eula";
  private static final String EXTRA_KEY_SMSUID = "SMSSupportUID";
  private static final String EXTRA_KEY_EULA = "eula";
  private static final String EXTRA_KEY_THANKYOU = "thankyou";
  private static final String EXTRA_KEY_REMOTE_SUPPORT = "remote_support";
  private static final String EXTRA_KEY_RECONNECT = "retry";

  /**
   * These are getMode's results; MODE_UNKNOWN means none of its markers is present.
   */
  public static final int MODE_UNKNOWN = 0;
  public static final int MODE_EULA = 1;
  public static final int MODE_THANKYOU = 2;
  public static final int MODE_RECONNECT = 3;
  public static final int MODE_REMOTE_SUPPORT = 4;
  public static final int MODE_AUTO_RECONNECT = 6;
  public static final int MODE_INTERRUPT = 7;
  public static final int MODE_INTERRUPT_SUPPORT = 8;

  /**
   * The first matching marker wins, in this order: retry, thankyou, remote_support,
   * auto_reconnect, interrupt_view, interrupted_view, eula. For example, an Intent carrying both
   * retry and thankyou gives MODE_RECONNECT. The Intent must not be null.
   */
  public static int getMode(Intent intent) {
    if (intent.hasExtra(EXTRA_KEY_RECONNECT)) {
      return MODE_RECONNECT;
    }
    if (intent.hasExtra(EXTRA_KEY_THANKYOU)) {
      return MODE_THANKYOU;
    }
    if (intent.hasExtra(EXTRA_KEY_REMOTE_SUPPORT)) {
      return MODE_REMOTE_SUPPORT;
    }
    if (intent.hasExtra(EXTRA_KEY_AUTO_RECONNECT)) {
      return MODE_AUTO_RECONNECT;
    }
    if (intent.hasExtra(EXTRA_KEY_INTERRUPT)) {
      return MODE_INTERRUPT;
    }
    if (intent.hasExtra(EXTRA_KEY_INTERRUPTED)) {
      return MODE_INTERRUPT_SUPPORT;
    }
    if (intent.hasExtra(EXTRA_KEY_EULA)) {
      return MODE_EULA;
    }
    return MODE_UNKNOWN;
  }

  public static Intent createEulaIntent(Context context) {
    Intent intent = new Intent(context, EulaActivity.class);
    return intent;
  }

  public static Intent createReserveIntent(Context context) {
    Intent intent = new Intent(context, ReserveActivity.class);
    return intent;
  }

  /**
   * Stores the three reserve values under the keys that getReserveResult and
   * createResolveIntent(Context, Intent) read back.
   */
  public static void setupReserveResultIntent(Intent intent, String cookie, String number,
      String htmlContent) {
    intent.putExtra(EXTRA_KEY_COOKIE, cookie);
    intent.putExtra(EXTRA_KEY_RECEIPT_NUMBER, number);
    intent.putExtra(EXTRA_KEY_HTML_CONTENT, htmlContent);
  }

  public static Intent createResolveIntent(Context context, String cookie, String number, String htmlContent) {
    Intent intent = new Intent(context, ResolveActivity.class);
    setupReserveResultIntent(intent, cookie, number, htmlContent);
    return intent;
  }

  /**
   * Copies the cookie, number and HTML content from an incoming Intent into a new ResolveActivity
   * Intent; a missing extra is passed on as null.
   */
  public static Intent createResolveIntent(Context context, Intent intent) {
    return createResolveIntent(context, intent.getStringExtra(EXTRA_KEY_COOKIE),
        intent.getStringExtra(EXTRA_KEY_RECEIPT_NUMBER),
        intent.getStringExtra(EXTRA_KEY_HTML_CONTENT));
  }

  public static void setupEulaIntent(Intent intent) {
    intent.putExtra(EXTRA_KEY_EULA, true);
  }

  public static void removeEulaIntent(Intent intent) {
    intent.removeExtra(EXTRA_KEY_EULA);
  }

  /**
   * Read back by getSessionState, which casts it from getSerializableExtra.
   */
  public static void setupResolveResultIntent(Intent intent, SessionState sessionState) {
    intent.putExtra(EXTRA_KEY_SESSION_STATE, sessionState);
  }

  public static void setupResolveResultIntent(Intent intent, String[] operationLog) {
    intent.putExtra(EXTRA_KEY_OPERATION_LOG, operationLog);
  }


  public static String getSmsSupportUid(Intent intent) {
    return intent.getStringExtra(EXTRA_KEY_SMSUID);
  }

  /**
   * Only the session state carries over to ConnectActivity; every other extra of the incoming
   * Intent is dropped.
   */
  public static Intent createConnectIntent(Context context, Intent intent) {
    SessionState sessionState = getSessionState(intent);

    Intent resultIntent = new Intent(context, ConnectActivity.class);
    setupResolveResultIntent(resultIntent, sessionState);
    return resultIntent;
  }

  /**
   * From a Service, the remote_support marker makes getMode return MODE_REMOTE_SUPPORT for
   * SubControllerActivity. From any other Context, RemoteSupportActivity is targeted directly and
   * no marker is added.
   */
  public static Intent createRemoteSupportIntent(Context context) {
    Intent intent;
    if (isService(context)) {
      intent = createSubControllerIntent(context);
      intent.putExtra(EXTRA_KEY_REMOTE_SUPPORT, true);
    } else {
      intent = new Intent(context, RemoteSupportActivity.class);
    }
    return intent;
  }

  /**
   * The interrupted_view marker is added only when isInterrupted is true, so getMode then reports
   * MODE_INTERRUPT_SUPPORT; the privacy-policy and licenses builders below follow the same rule.
   */
  public static Intent createRemoteSupportInformationIntent(Context context, boolean isInterrupted) {
    Intent intent = new Intent(context, RemoteSupportInformationActivity.class);
    if (isInterrupted) {
      intent.putExtra(EXTRA_KEY_INTERRUPTED, true);
    }
    return intent;
  }

  public static Intent createRemoteSupportPrivacyPolicyIntent(Context context, boolean isInterrupted) {
    Intent intent = new Intent(context, RemoteSupportPrivacyPolicyActivity.class);
    if (isInterrupted) {
      intent.putExtra(EXTRA_KEY_INTERRUPTED, true);
    }
    return intent;
  }

  public static Intent createRemoteSupportLicensesIntent(Context context, boolean isInterrupted) {
    Intent intent = new Intent(context, RemoteSupportLicensesActivity.class);
    if (isInterrupted) {
      intent.putExtra(EXTRA_KEY_INTERRUPTED, true);
    }
    return intent;
  }

  /**
   * Always targets SubControllerActivity, whatever the Context type. setFlags runs only when
   * isVerifyStarted is true and replaces any earlier flags with these two. The launcher action and
   * category are set on every path.
   */
  public static Intent createAutoReconnectIntent(Context context, SessionState sessionState, boolean isVerifyStarted) {
    Intent intent = new Intent(context, SubControllerActivity.class);
    if (isVerifyStarted) {
      intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    intent.setAction(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    intent.putExtra(EXTRA_KEY_AUTO_RECONNECT, true);
    intent.putExtra(EXTRA_KEY_SESSION_STATE, sessionState);
    return intent;
  }

  /**
   * When isVerifyStarted is true, interrupt_view is added and isRemoteControlInterrupted becomes
   * true. When it is false, interrupted_view is added and isRemoteControlInterruptedWait becomes
   * true instead.
   */
  public static Intent createRemoteControlInterruptIntent(Context context, boolean isVerifyStarted) {
    Intent intent;
    if (isService(context)) {
      intent = createSubControllerIntent(context);
    } else {
      intent = new Intent(context, RemoteSupportActivity.class);
    }
    if (isVerifyStarted) {
      intent.putExtra(EXTRA_KEY_INTERRUPT, true);
    } else {
      intent.putExtra(EXTRA_KEY_INTERRUPTED, true);
    }
    return intent;
  }

  /**
   * The operation log is attached on both paths, but only the Service path adds the thankyou
   * marker; ThankyouActivity is reached directly otherwise.
   */
  public static Intent createThankyouIntent(Context context, String[] operationLog) {
    Intent intent;
    if (isService(context)) {
      intent = createSubControllerIntent(context);
      intent.putExtra(EXTRA_KEY_THANKYOU, true);
    } else {
      intent = new Intent(context, ThankyouActivity.class);
    }

    intent.setAction(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    intent.putExtra(EXTRA_KEY_OPERATION_LOG, operationLog);
    return intent;
  }

  /**
   * A null incoming Intent gives a null log here rather than an exception.
   */
  public static Intent createThankyouIntent(Context context, Intent intent) {
    return createThankyouIntent(context, getOperationLog(intent));
  }

  /**
   * The retry marker is added only on the Service path. getMode checks it first, so it outranks
   * any other marker.
   */
  public static Intent createReconnectIntent(Context context, SessionState sessionState) {
    Intent intent;
    if (isService(context)) {
      intent = createSubControllerIntent(context);
      intent.putExtra(EXTRA_KEY_RECONNECT, true);
    } else {
      intent = new Intent(context, ReconnectActivity.class);
    }
    intent.putExtra(EXTRA_KEY_SESSION_STATE, sessionState);
    return intent;
  }

  /**
   * Same routing as the two-argument form, but the operation log is attached as well.
   */
  public static Intent createReconnectIntent(Context context, SessionState sessionState, String[] log) {
    Intent intent;
    if (isService(context)) {
      intent = createSubControllerIntent(context);
      intent.putExtra(EXTRA_KEY_RECONNECT, true);
    } else {
      intent = new Intent(context, ReconnectActivity.class);
    }
    intent.putExtra(EXTRA_KEY_OPERATION_LOG, log);
    intent.putExtra(EXTRA_KEY_SESSION_STATE, sessionState);
    return intent;
  }

  /**
   * getSessionState dereferences the Intent, so this needs a non-null Intent even though
   * getOperationLog accepts null.
   */
  public static Intent createReconnectIntent(Context context, Intent intent) {
    return createReconnectIntent(context, getSessionState(intent), getOperationLog(intent));
  }

  /**
   * Carries no flags of its own; createStartIntent adds NEW_TASK when it is used from a Service.
   */
  public static Intent createResumeIntent(Context context) {
    Intent intent = new Intent(context, SubControllerActivity.class);
    intent.setAction(Intent.ACTION_MAIN);
    intent.addCategory(Intent.CATEGORY_LAUNCHER);
    return intent;
  }

  /**
   * Every shown caller reaches this only after isService has returned true, so on those paths the
   * service flags are always added.
   */
  private static Intent createSubControllerIntent(Context context) {
    Intent intent = new Intent(context, SubControllerActivity.class);
    if (isService(context)) {
      addFlagsForService(intent);
    }
    return intent;
  }

  private static boolean isService(Context context) {
    return context instanceof Service;
  }

  /**
   * NEW_TASK is required to start an activity from a Service Context. CLEAR_TOP finishes the
   * activities above an existing SubControllerActivity in its task so it comes to the front.
   */
  private static void addFlagsForService(Intent intent) {
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  }

  /**
   * Any missing extra becomes a null field of the result.
   */
  public static ReserveResult getReserveResult(Intent intent) {
    String cookie = intent.getStringExtra(EXTRA_KEY_COOKIE);
    String number = intent.getStringExtra(EXTRA_KEY_RECEIPT_NUMBER);
    String content = intent.getStringExtra(EXTRA_KEY_HTML_CONTENT);
    return new ReserveResult(cookie, number, content);
  }

  /**
   * Returns null when the extra is absent; a different Serializable stored under this key makes
   * the cast throw ClassCastException.
   */
  public static SessionState getSessionState(Intent intent) {
    return (SessionState) intent.getSerializableExtra(EXTRA_KEY_SESSION_STATE);
  }

  public static boolean isRemoteControlInterrupted(Intent intent) {
    return (getMode(intent) == IntentFactory.MODE_INTERRUPT);
  }

  public static boolean isRemoteControlInterruptedWait(Intent intent) {
    return (getMode(intent) == IntentFactory.MODE_INTERRUPT_SUPPORT);
  }

  /**
   * Null when the Intent is null or carries no log.
   */
  public static String[] getOperationLog(Intent intent) {
    if (intent != null) {
      return intent.getStringArrayExtra(EXTRA_KEY_OPERATION_LOG);
    }
    return null;
  }

  /**
   * The clear flag targets OruService and is detected there with isClearIntent.
   */
  public static Intent createClearIntent(Context context) {
    Intent intent = new Intent(context, OruService.class);
    intent.putExtra(EXTRA_KEY_CLEAR, true);
    return intent;
  }

  /**
   * A null Intent is logged as an error and treated as not clearing.
   */
  public static boolean isClearIntent(Intent intent) {
    if (intent != null) {
      return intent.getBooleanExtra(EXTRA_KEY_CLEAR, false);
    } else {
      Log.e(TAG, "isClearIntent() intent is null.");
      return false;
    }
  }

  /**
   * Pairs with isStopInterupptedViewIntent, which reads the same boolean back.
   */
  public static Intent createStopInterruptedViewIntent(Context context) {
    Intent intent = new Intent(context, InterruptRequestViewService.class);
    intent.putExtra(EXTRA_KEY_STOP_INTERRUPTED_VIEW, true);
    return intent;
  }

  public static boolean isStopInterupptedViewIntent(Intent intent) {
    if (intent != null) {
      return intent.getBooleanExtra(EXTRA_KEY_STOP_INTERRUPTED_VIEW, false);
    } else {
      Log.e(TAG, "isStopInterupptedViewIntent() intent is null.");
      return false;
    }
  }

  /**
   * None of this class's builders sets this extra, so it is true only when the sending Intent
   * carries it.
   */
  public static boolean isStartFromExternalAppIntent(Intent intent) {
    if (intent != null) {
      return intent.getBooleanExtra(EXTRA_KEY_START, false);
    } else {
      Log.e(TAG, "isStartFromExternalAppIntent() intent is null.");
      return false;
    }
  }

  /**
   * From a Service, the NEW_TASK flag is needed to start the activity; other Contexts get the
   * plain resume Intent.
   */
  public static Intent createStartIntent(Context context) {
    Intent intent = createResumeIntent(context);
    if (isService(context)) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }
    return intent;
  }

  /**
   * No builder here sets skip_eula either; a missing extra or a null Intent reads as false.
   */
  public static boolean isSkipEulaIntent(Intent intent) {
    if (intent != null) {
      return intent.getBooleanExtra(EXTRA_KEY_SKIP_EULA, false);
    } else {
      Log.e(TAG, "isSkipEulaIntent() intent is null.");
      return false;
    }
  }
}
