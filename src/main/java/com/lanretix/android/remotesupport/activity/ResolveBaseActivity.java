/*
 * Hides the receipt-number service's floating button while a resolve screen is in front and shows
 * it when the screen is left in the background. The static fields are shared by every instance of
 * every subclass: mService is set by a subclass once bound, and the flags mark in-app screens
 * being opened, of which onPause checks the information and privacy ones.
 */
package com.lanretix.android.remotesupport.activity;

import android.os.RemoteException;
import android.util.Log;

import com.lanretix.android.remotesupport.IReceiptNumberViewService;
import com.lanretix.android.remotesupport.util.FloatingViewManager;

public class ResolveBaseActivity extends BaseActivity {

    /** 디버깅을 위한 태그 */
    private static final String TAG = "ResolveActivity";

    /** 떠다니는 버튼 */
    protected static IReceiptNumberViewService mService = null;
    /** 정보 화면 기동 플래그 */
    protected static boolean mIsShowInformation = false;
    /** 개인정보취급방침 화면 기동 플래그 */
    protected static boolean mIsShowPrivacy = false;
    /** 오픈소스 라이센스 화면 기동 플래그 */
    protected static boolean mIsShowLicense = false;

    /**
     * onPause
     * @see BaseActivity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();

        // No button is shown when the information or privacy flag is set or the activity is
        // finishing.
        if (!mIsShowInformation && !mIsShowPrivacy && !isFinishing()) {
            // 떠다니는 버튼 표시
            showService();
        }
    }

    /**
     * onResume
     * @see BaseActivity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        // 떠다니는 버튼 숨기기
        hideService();
    }

    /**
     * 떠다니는 버튼 표시
     */
    protected void showService() {
        if (mService != null) {
            try {
                // The overlay permission and an enabled notification channel are both required; if
                // either is missing, the button is silently not shown.
                if (!FloatingViewManager.canDrawOverlaysCompat(this)) {
                    Log.i(TAG, "There is no permission to show an overlay view.");
                    return;
                }
                if (!enableNotificationsChannel()) {
                    Log.d(TAG, "There is no permission to display notifications.");
                    return;
                }
                mService.show();
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * 떠다니는 버튼 비표시
     */
    protected void hideService() {
        if (mService != null) {
            try {
                mService.hide();
            } catch (RemoteException e) {
                Log.e(TAG, e.toString());
            }
        }
    }
}
