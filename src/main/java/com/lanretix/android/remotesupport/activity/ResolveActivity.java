/*
 * Shows the support-centre waiting screen with a receipt number, and optionally a phone number to
 * call, while a bound ReceiptNumberViewService waits for an operator. onCreate reads defaults from
 * resources and overrides some of them from a comment block in the reservation HTML. It then binds
 * the service, and on connection starts it with the cookie, receipt number, HTML and mCallback. A
 * successful callback becomes an OperatorEndPoint that is returned to the caller with RESULT_OK,
 * unless a dialog is visible, in which case it waits in mPendingEndPoint until the abort dialog is
 * declined. A failure shows an error dialog whose OK runs the same path as an accepted abort,
 * starting the prepared cancel thread and finishing with RESULT_CANCELED.
 */
package com.lanretix.android.remotesupport.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.lanretix.android.remotesupport.IReceiptNumberViewService;
import com.lanretix.android.remotesupport.IReceiptViewNumberServiceCallback;
import com.lanretix.android.remotesupport.IntentFactory;
import com.lanretix.android.remotesupport.R;
import com.lanretix.android.remotesupport.ReceiptNumberViewService;
import com.lanretix.android.remotesupport.ReserveResult;
import com.lanretix.android.remotesupport.SessionState;
import com.lanretix.android.remotesupport.task.CancelTask;
import com.lanretix.android.remotesupport.task.Config;
import com.lanretix.android.remotesupport.util.ViewHelper;
import com.lanretix.android.remotesupport.webapi.OperatorEndPoint;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ResolveActivity extends ResolveBaseActivity {
    /** 디버깅 로그 태그 */
    private static final String TAG = "ResolveActivity";

    /** 취소 대기 시간 */
    private static final long CANCEL_WAIT_MS_FOR_CANCEL = 0L; /** msec */
    /** 관제 예약 취소 재시도 횟수 */
    private static final int CANCEL_RETRIES = 10;
    /** 재전송 간격 */
    private static final long CANCEL_RETRY_INTERVAL_MS = 2000L; /** msec */

    /** 시스템 사운드 관리자 */
    private AudioManager mAudioManager = null;
    /** 전화 관리자 */
    private TelephonyManager mTelephonyManager = null;

    /** 관제 센터 예약 결과 */
    private ReserveResult mReserveResult = null;
    /** 전화번호 */
    private String mPhoneNumber = null;
    /** 표시 전화번호 */
    private String mDisplayPhoneNumber = null;
    /** 업무 시간 */
    private String mDisplayBusinessHours = null;
    /** 기본 스피커폰 체크 여부 */
    private boolean mUsesSpeackerPhoneDefaultChecked = false;
    /** 전화 허가 여부 */
    private boolean mCallbable = true;
    /** 전화 걸기 Intent */
    private Intent mCallIntent = null;

    /** 콜 여부 확인 다이얼로그 */
    private Dialog mConfirmToCallDialog = null;
    /** 콜 불가 다이얼로그 */
    private Dialog mCannotCallDialog = null;
    /** 스피커폰 체크 박스 */
    private CheckBox mUsesSpeakerphoneCheckBox = null;

    /** 핸들러 */
    private final Handler mHandler = new Handler();
    /** 예약취소 Thread */
    private Thread mCancelThread = null;
    /** 예약취소 Task */
    private CancelTask mCancelTask = null;

    /** 오퍼레이터 엔드포인트 잠금 */
    private final Object mEndPointLock = new Object();
    /** 오퍼레이터 엔드포인트 */
    private OperatorEndPoint mEndPoint = null;
    /** 대화 상자 표시 중 보류된 오퍼레이터 엔드포인트 */
    private OperatorEndPoint mPendingEndPoint = null;

    /** 서비스 Intent */
    private Intent mServiceIntent = null;
    /**
     * 연결완료 처리 루틴
     * @see ServiceConnection#onServiceConnected(ComponentName, IBinder)
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "service connected.");
            // Stored in the static field inherited from ResolveBaseActivity, so the base class can
            // show or hide the floating button through the same handle.
            mService = IReceiptNumberViewService.Stub.asInterface(service);

            // Starting here rather than in onCreate is needed because mService is null until this
            // callback; mReserveResult is already set, since onCreate assigns it before binding.
            startService(mReserveResult.Cookie, mReserveResult.ReceiptNumber, mReserveResult.HtmlContent);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.i(TAG, "service disconnected.");
            // With the handle cleared, startService, stopService, onFailed and the base show/hide
            // calls skip the remote call instead of using a dead binder.
            mService = null;
        }
    };

    /**
     * 관제 센터 콜백 처리
     * @see IReceiptViewNumberServiceCallback
     */
    private final IReceiptViewNumberServiceCallback mCallback = new IReceiptViewNumberServiceCallback.Stub() {
        @Override
        public void onSucceeded(String address, int portNumber, boolean usesRelay, String sessionId) throws RemoteException {
            Log.i(TAG, "onSucceeded");

            // The same lock guards mPendingEndPoint in onConfirmAbortCompleted, so a result cannot
            // slip in between the visibility check and the hand-off there.
            synchronized (mEndPointLock) {
                OperatorEndPoint endPoint = new OperatorEndPoint(address, portNumber, usesRelay, sessionId);
                // While the base reports a dialog visible, the result is held rather than closing
                // the screen underneath it; onConfirmAbortCompleted(false) delivers it later.
                if (isDialogVisibled()) {
                    mPendingEndPoint = endPoint;
                } else {
                    mEndPoint = endPoint;
                    // mEndPoint is assigned before posting because mConnectTask reads it; posting
                    // runs the task from mHandler's queue instead of inside this service callback.
                    mHandler.post(mConnectTask);
                }
            }
        }

        @Override
        public void onFailed() throws RemoteException {
            Log.i(TAG, "onFailed");

            // Resumes the service before reporting the failure; the null check covers a service
            // that has disconnected or been unbound meanwhile.
            if (mService != null) {
                try {
                    mService.resume();
                } catch (RemoteException e) {
                    Log.e(TAG, e.toString());
                }
            }

            // Reuses the timeout path, which posts the error dialog to mHandler.
            onPollingTimeout();
        }
    };

    /** SDK 연결 처리 루틴 */
    private final Runnable mConnectTask = new Runnable() {
        @Override
        public void run() {
            // The launching intent itself is passed to IntentFactory with a SessionState of
            // mEndPoint and handed back as the result data.
            Intent data = getIntent();
            IntentFactory.setupResolveResultIntent(data, new SessionState(mEndPoint));

            setResult(RESULT_OK, data);
            finish();
        }
    };

    /**
     * onCreate
     * @see ResolveBaseActivity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Must run before the layout is chosen, because it sets mCallbable and the defaults
            // that the HTML block may override.
            setDefaultAndroidExtraOption();

            // 인수를 해석한다.
            mReserveResult = IntentFactory.getReserveResult(getIntent());

            int idResolve;
            // mCallbable comes only from the integer resource; the HTML block has no key that
            // changes it.
            if (mCallbable) {
                // Parses the HTML options, validates the phone number and builds both call
                // dialogs; an invalid number throws InternalError, which the handler below turns
                // into RESULT_UNEXPECTED_ERROR.
                setCallbleContentView();
                idResolve = R.id.resolve;
            } else {
                setContentView(R.layout.resolve_no_call, R.string.screen_id_resolve);
                idResolve = R.id.resolve_no_call;
            }
            // Below Android Q the insets are consumed with no padding; from Q on, the root view
            // gets top and bottom padding from the combined tappable-element and navigation-bar
            // insets. Returning CONSUMED keeps child views from applying them again.
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(idResolve), (v, windowInsets) -> {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                    return WindowInsetsCompat.CONSUMED;
                }
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.tappableElement() |
                        WindowInsetsCompat.Type.navigationBars());
                v.setPadding(0, insets.top, 0, insets.bottom);
                return WindowInsetsCompat.CONSUMED;
            });

            setReceiptNumber(mReserveResult.ReceiptNumber);
            setAbortButton();

            // 서비스 시작
            bindService();

            // 예약취소 Thread 설정
            Config config = new Config(CANCEL_RETRIES, CANCEL_RETRY_INTERVAL_MS, CANCEL_WAIT_MS_FOR_CANCEL);
            // The task is built now, but its thread is started only when an abort is accepted; a
            // Java Thread can be started once only, so this object carries a single cancellation.
            mCancelTask = new CancelTask(getConfig(), config, getUserId_2(), mReserveResult.Cookie);
            mCancelThread = new Thread(mCancelTask);
        } catch (Resources.NotFoundException e) {
            // Each failure ends the screen through finishByResult with a code for its kind;
            // InternalError from phone validation or bindService, and any other exception, map to
            // RESULT_UNEXPECTED_ERROR.
            Log.e(TAG, e.toString());
            finishByResult(RESULT_RESOURCE_ERROR);
        } catch (OutOfMemoryError e) {
            Log.e(TAG, e.toString());
            finishByResult(RESULT_OUT_OF_MEMORY_ERROR);
        } catch (InternalError e) {
            Log.e(TAG, e.toString());
            finishByResult(RESULT_UNEXPECTED_ERROR);
        } catch (Exception e) {
            Log.e(TAG, e.toString());
            finishByResult(RESULT_UNEXPECTED_ERROR);
        }
    }

    /**
     * onDestroy
     * @see ResolveBaseActivity#onDestroy()
     */
    @Override
    public void onDestroy() {
        // stopService must run before unbindServiceSafe, which clears mService; in the other order
        // the stop call would be skipped.
        super.onDestroy();

        // Service 중지
        stopService();

        // Service Unbind
        unbindServiceSafe();

        // 떠다니는 버튼 초기화
        sendMenuCloseMessage();
    }

    /**
     * onPause
     * @see BaseActivity#onPause()
     */
    @Override
    public void onPause() {
        // Both call dialogs exist only when mCallbable is true, hence the check; they are
        // dismissed before the base pause, which may show the floating button.
        if (mCallbable) {
            if (mConfirmToCallDialog.isShowing()) {
                mConfirmToCallDialog.dismiss();
            }
            if (mCannotCallDialog.isShowing()) {
                mCannotCallDialog.dismiss();
            }
        }
        super.onPause();
    }

    /**
     * onResume
     * @see ResolveBaseActivity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        // 떠다니는 버튼 숨기기
        hideService();
    }

    /**
     * onWindowFocusChanged
     * @see ResolveBaseActivity#onWindowFocusChanged(boolean)
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        Log.i(TAG, String.format("onWindowFocusChanged(%s)", String.valueOf(hasFocus)));
    }

    /**
     * 처리 중단 다이얼로그에서 하는 조작이 완료됨
     * 보류 중인 처리가 있으면 이를 실행하고 Activity 종료 처리를 수행.
     * @see BaseActivity#onConfirmAbortCompleted(boolean)
     */
    @Override
    protected void onConfirmAbortCompleted(boolean accepted) {
        // Only an accepted abort starts the cancel thread and returns RESULT_CANCELED; a declined
        // one keeps waiting and delivers any endpoint that arrived while the dialog was up.
        if (accepted) {
            // 실제로 취소
            mCancelThread.start();

            // 종료
            setResult(RESULT_CANCELED);
            finish();
        } else {
            synchronized (mEndPointLock) {
                // Takes the held endpoint under the same lock as onSucceeded and clears it, so it
                // is posted once.
                if (mPendingEndPoint != null) {
                    mEndPoint = mPendingEndPoint;
                    mPendingEndPoint = null;

                    mHandler.post(mConnectTask);
                }
            }
        }
    }

    /**
     * 전화할 수 있는지 확인한다.
     * @return 가능하면 true
     */
    private boolean callable() {
        // Only CALL_STATE_IDLE counts; a ringing or ongoing call makes the button show the
        // cannot-call dialog instead.
        return (mTelephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE);
    }

    /**
     * Call button 설정
     */
    private void setCallButton() {
        final Button button = (Button) findViewByIdWithThrow(R.id.bt_call);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (callable()) {
                    // The checkbox is reset to the configured default on each click, so a choice
                    // left in an earlier cancelled dialog does not carry over.
                    mUsesSpeakerphoneCheckBox.setChecked(mUsesSpeackerPhoneDefaultChecked);
                    mConfirmToCallDialog.show();
                } else {
                    mCannotCallDialog.show();
                }
            }
        });
    }

    /**
     * 전화 걸기 확인 대화 상자 생성
     * @return 대화 상자
     */
    private Dialog createConfirmToCallDialog() {
        // Reads mDisplayPhoneNumber once, at creation, so this must run after that field is
        // formatted; the checkbox reference is kept for setCallButton and the Yes handler.
        LayoutInflater layoutInflator = getLayoutInflator();
        View layout = layoutInflator.inflate(R.layout.confirm_to_call_dialog, null);

        mUsesSpeakerphoneCheckBox = (CheckBox) ViewHelper.findViewByIdWithThrow(layout, R.id.uses_speakerphone);
        TextView textView = (TextView) ViewHelper.findViewByIdWithThrow(layout, R.id.display_phone_number_text_view);
        textView.setText(mDisplayPhoneNumber);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(layout);
        alertDialogBuilder.setTitle(R.string.confirm);
        alertDialogBuilder.setMessage(R.string.confirm_to_call);
        alertDialogBuilder.setOnKeyListener(getDialogOnKeyListener());
        alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The call is started first, and the speakerphone is turned on only when the box
                // is ticked; an unticked box leaves the audio route unchanged.
                startActivity(mCallIntent);
                if (mUsesSpeakerphoneCheckBox.isChecked()) {
                    mAudioManager.setSpeakerphoneOn(true);
                }
            }
        });
        // No just closes the dialog.
        alertDialogBuilder.setNegativeButton(R.string.no, null);
        return alertDialogBuilder.create();
    }

    /**
     * 전화할 수 없을 때 대화 상자 생성
     * @return 대화 상자
     */
    private Dialog createCannotCallDialog() {
        // Informational only: OK closes it with no further action.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(R.string.confirm);
        alertDialogBuilder.setMessage(R.string.cannot_call);
        alertDialogBuilder.setOnKeyListener(getDialogOnKeyListener());
        alertDialogBuilder.setPositiveButton(R.string.ok, null);
        return alertDialogBuilder.create();
    }

    /**
     * Android OPT의 기본값을 설정
     */
    private void setDefaultAndroidExtraOption() {
        // Resource defaults; the integer resources treat any nonzero value as true, so 0 gives
        // false and 1 or 2 give true.
        mPhoneNumber = getString(R.string.support_center_default_phone_number);
        mDisplayBusinessHours = getString(R.string.resolve_support_center_business_hours_default);

        int usesSpeackerPhoneDefaultChecked = getResources().getInteger(R.integer.support_center_default_uses_speakerphone);
        mUsesSpeackerPhoneDefaultChecked = (usesSpeackerPhoneDefaultChecked != 0);

        int callable = getResources().getInteger(R.integer.support_center_default_callable);
        mCallbable = (callable != 0);
    }

    /**
     * 전화번호가 올바른지 확인
     * @param phone 전화번호 문자열
     * @return 올바르면 true
     */
    private boolean isValidPhoneNumberForMobile(String phone) {
        // Requires the whole string to be 10 to 15 ASCII digits and nothing else: 0312345678
        // passes, while 03-1234-5678 or +821012345678 fail on the hyphen or plus sign.
        return Pattern.matches("^\\d{10,15}$", phone);
    }

    /**
     * 전화번호를 확인하고 잘못된 경우 예외를 방출합니다.
     * @param phone 전화번호
     * @exception InternalError 전화번호가 잘못된 경우
     */
    private void validatePhoneNumberForMobile(String phone) {
        if (!isValidPhoneNumberForMobile(phone)) {
            // This is caught in onCreate and finishes the screen with RESULT_UNEXPECTED_ERROR.
            throw new InternalError(String.format("invalid phone number '%s'", phone));
        }
    }

    /**
     * HTML extra option 로드
     * 시작 Tag 행과 종료 Tag 행 사이의 "키=값" 행을 읽는다.
     * @param htmlContent HTML
     */
    private void parseAndroidExtraOption(String htmlContent) {
        // Keys start with a letter or underscore and have at most 32 word characters; values run
        // to the end of the line with at most 64 characters. A line
        // display_business_hours=9:00-18:00 gives that key and value 9:00-18:00, while a key with
        // a space or a 65-character value fails the match and the line is ignored.
        final Pattern valuePatern = Pattern.compile("^([a-zA-Z_]\\w{0,31})=(.{0,64})$");
        BufferedReader reader = new BufferedReader(new StringReader(htmlContent));
        // Stays false until the exact start-tag line; lines before it, and every line when it
        // never appears, leave the defaults unchanged.
        boolean inOption = false;
        String line;
        try {
            while ((line = reader.readLine()) != null) {
                if (!inOption) {
                    // 시작 Tag
                    if (line.equals("<!-- DO NOT DELETE FOR ANDROID")) {
                        inOption = true;
                    }
                    continue;
                }

                // 종료 Tag
                if (line.equals("//-->")) {
                    break;
                }

                // 값
                Matcher matcher = valuePatern.matcher(line);
                if (matcher.find() && matcher.groupCount() == 2) {
                    String key = matcher.group(1);
                    String value = matcher.group(2);
                    // A later line with the same key overrides an earlier one; unknown keys are
                    // ignored.
                    if (key.equals("phone_number")) {
                        // Validation comes before assignment, so an invalid value throws out of
                        // onCreate without replacing the default.
                        validatePhoneNumberForMobile(value);
                        mPhoneNumber = value;
                    } else if (key.equals("display_business_hours")) {
                        mDisplayBusinessHours = value;
                    } else if (key.equals("speakerphone_default_checked")) {
                        // Any value other than exactly true or false keeps the current setting.
                        if (value.equals("true")) {
                            mUsesSpeackerPhoneDefaultChecked = true;
                        } else if (value.equals("false")) {
                            mUsesSpeackerPhoneDefaultChecked = false;
                        }
                    }
                }
            }
        } catch (IOException e) {
            // On a read error, the values read so far stay in effect.
            Log.e(TAG, e.toString());
        }
    }

    /**
     * 접수 번호를 설정한다.
     * @param receiptNumber 접수 번호
     */
    private void setReceiptNumber(String receiptNumber) {
        TextView textView = (TextView) findViewByIdWithThrow(R.id.receiptNum);
        textView.setText(receiptNumber);
    }

    /**
     * 전화번호를 설정한다.
     * @param phone 전화번호
     */
    private void setDisplayPhoneNumber(String phone) {
        TextView textView = (TextView) findViewByIdWithThrow(R.id.phone_number_text_view);
        textView.setText(String.format(getString(R.string.resolve_support_center_phone_number_format), phone));
    }

    /**
     * 업무 시간을 설정한다.
     * @param time 업무 시간
     */
    private void setDisplayBusinessHours(String time) {
        TextView textView = (TextView) findViewByIdWithThrow(R.id.business_hours_text_view);
        textView.setText(String.format(getString(R.string.resolve_support_center_business_hours_format), time));
    }

    /**
     * 서비스 생성
     * 연락 대기용 서비스를 만들어 SDK 연결을 기다린다.
     * @exception InternalError 내부 논리 오류
     */
    private void bindService() throws InternalError {
        // Guards against a second bind from the same activity; the InternalError reaches
        // onCreate's handler.
        if (mServiceIntent != null) {
            throw new InternalError("mServiceIntent != null");
        }

        mServiceIntent = new Intent(this, ReceiptNumberViewService.class);
        // On failure the intent is cleared, so unbindServiceSafe in onDestroy will not unbind a
        // connection that was never made.
        if (!bindService(mServiceIntent, mServiceConnection, Context.BIND_AUTO_CREATE)) {
            mServiceIntent = null;
            throw new InternalError("bindService(ReceiptNumberViewService) failed.");
        }
    }

    /**
     * 서비스 해제
     */
    private void unbindServiceSafe() {
        // mServiceIntent is non-null only after a successful bind, so unbindService runs once and
        // is skipped when binding failed.
        if (mServiceIntent != null) {
            Log.i(TAG, "unbinding..");
            unbindService(mServiceConnection);
            mServiceIntent = null;
            // Clears the static handle too, so the base class stops calling into the service after
            // unbinding.
            mService = null;
        }
    }

    /**
     * 떠다니는 버튼 서비스 시작
     * @param cookie 세션 쿠키
     * @param receiptNumber 접수 번호 (표시용)
     * @param htmlContent HTML 컨텐츠
     */
    private void startService(String cookie, String receiptNumber, String htmlContent) {
        if (mService != null) {
            try {
                // mCallback is the channel through which the service later reports onSucceeded or
                // onFailed; a RemoteException here is only logged.
                mService.start(cookie, receiptNumber, htmlContent, getUserId_2(), mCallback);
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * 떠다니는 버튼 중지
     */
    private void stopService() {
        if (mService != null) {
            try {
                mService.stop();
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * 전화 응대 허가면 화면 표시의 초기화 처리
     */
    private void setCallbleContentView() {
        // Order matters here: the HTML is parsed before the number is validated and formatted, and
        // the number is formatted before the confirm dialog reads it and before setCallButton can
        // show either dialog.
        setContentView(R.layout.resolve, R.string.screen_id_resolve);

        // 전화 관련 작업
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mTelephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        parseAndroidExtraOption(mReserveResult.HtmlContent);

        // Checks the final number, whether it came from the HTML or from the resource default.
        validatePhoneNumberForMobile(mPhoneNumber);
        mDisplayPhoneNumber = PhoneNumberUtils.formatNumber(mPhoneNumber);

        String uri = "tel:" + mPhoneNumber;
        // ACTION_CALL places the call directly rather than opening the dialer, so the confirm
        // dialog is the only step before dialling.
        mCallIntent = new Intent(Intent.ACTION_CALL, Uri.parse(uri));

        mConfirmToCallDialog = createConfirmToCallDialog();
        mCannotCallDialog = createCannotCallDialog();

        setDisplayPhoneNumber(mDisplayPhoneNumber);
        setDisplayBusinessHours(mDisplayBusinessHours);
        setCallButton();
    }

    /**
     * 오류 대화 상자를 표시
     * 대화 상자에서 [OK] 버튼을 클릭하면 예약 취소 처리를 실행합니다.
     */
    private void showErrorDialog() {
        // The dialog cannot be cancelled, so the user must press OK, which runs the accepted-abort
        // path and then the base's onConfirmAbortAccepted; a failure while building it is logged
        // and no dialog appears.
        try {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onConfirmAbortCompleted(true);
                    onConfirmAbortAccepted();
                }
            };

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error_code_01_030_03);
            builder.setMessage(R.string.error_desc_01_030_03);
            builder.setCancelable(false);
            builder.setOnKeyListener(getDialogOnKeyListener());
            builder.setNegativeButton(R.string.ok, listener);
            builder.create().show();
        } catch (Exception e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * 대기시간 초과 발생
     */
    public void onPollingTimeout() {
        // Defers the dialog to mHandler's thread instead of showing it from the service callback's
        // thread.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // 에러 다이얼로그 표시
                showErrorDialog();
            }
        });
    }

    /**
     * 메뉴를 선택하면 정보 화면을 연다.
     * @see ResolveBaseActivity#onOptionsItemSelected(MenuItem)
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 메뉴 클릭
        mIsShowInformation = true;
        // The flag is set before the information screen starts, so the base onPause does not show
        // the floating button while that screen is in front.
        startActivity(new Intent(getApplicationContext(), RemoteSupportInformationActivity.class));
        return super.onOptionsItemSelected(item);
    }
}
