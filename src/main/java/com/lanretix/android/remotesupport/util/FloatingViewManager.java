/*
 * Shows an arbitrary View as a system overlay window, driven by a small state machine whose
 * transitions callers request and a Handler applies. Public calls run under mInfoLock and change
 * mCurrInfo, the requested snapshot. A self-reposting timer runnable, or a one-shot pass, then
 * compares mCurrInfo with mPrevInfo, the last applied snapshot, and adds, removes or relayouts
 * windows. Adding takes two steps: showImpl adds a helper window that draws nothing itself, and
 * the helper's onDraw then adds or updates the real view and records it in mActiveView under
 * mActiveViewLock. start must come first, and a separate one-second check takes the overlay down
 * while a package installer activity is in front.
 */
package com.lanretix.android.remotesupport.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import java.util.List;

/**
 * overlay表示の View サービス
 */
public class FloatingViewManager {

    /**
     * デフォルトで view をタッチ可能にするかどうか (true: 可)
     */
    public static boolean DEFAULT_TOUCHABLE = false;

    /**
     * デフォルトで画面内に view を表示するかどうか (true: 画面内)
     */
    public static boolean DEFAULT_IN_SCREEN = true;

    /**
     * デフォルトのview の重力
     */
    public static final int DEFAULT_GRAVITY = Gravity.LEFT | Gravity.TOP;

    /**
     * デフォルトのview の更新間隔 [ms]
     */
    public static final int DEFAULT_UPDATE_INTERVAL_MS = 200;

    /**
     * デフォルトのview の透明度
     */
    public static final float DEFAULT_ALPHA = 1.0F;

    /**
     * タグ
     */
    private static final String TAG = FloatingViewManager.class.getSimpleName();

    // 状態に応じて変化するパラメータ群へのアクセス用
    private final Object mInfoLock = new Object();

    // 更新情報 (前回)
    private final Info mPrevInfo = new Info();

    // 更新情報 (現在)
    private final Info mCurrInfo = new Info();

    // 現在表示されている view へのアクセス用
    private final Object mActiveViewLock = new Object();

    // window に追加された現在の view
    private View mActiveView = null;

    /**
     * Application のコンテキスト
     */
    private final Context mContext;

    /**
     * Thread の Handler
     */
    private final Handler mHandler;

    /**
     * window に view を表示するための Manager (WindowManager)
     */
    private final WindowManager mWindowManager;

    /**
     * 一時的に透過 view を表示する view
     */
    private TransView mTransView;

    /**
     * view を表示されるときに設定されるレイアウト設定
     */
    private WindowManager.LayoutParams mTransParams;

    /**
     * タイマー処理の有無
     */
    private boolean mTimerEnabled = true;

    /**
     * viewが一時的に表示されていないかどうか
     * (権限付与Activityが前面化されている場合などに一時的にOverlayを消すとtrueになる。)
     */
    private boolean mTemporaryHideView;

    // タイマー更新間隔 [ms]
    private final int mUpdateIntervalMs;
    // 表示させる view のアルファ値
    private final float mAlpha;
    // 表示させる view の重力
    private final int mGravity;
    // 表示させる view がタッチ可能かどうか (true: 可)
    private final boolean mTouchable;
    // 画面内に view を表示させるかどうか (true: 画面内)
    private final boolean mInScreen;

    // 生成時のOverlay許可状態
    private final boolean mCanOverlayOnCreated;

    // View状態管理用定数
    private static final int STATE_STOPPED = 0;
    /**
     * These numeric state codes are checked by canChangeState. The allowed moves are STOPPED to
     * STARTED, STARTED to SHOW or HIDE, and SHOW or HIDE to each other or to STOPPED, so STARTED
     * cannot go straight back to STOPPED.
     */
    private static final int STATE_STARTED = 1;
    private static final int STATE_SHOW = 2;
    private static final int STATE_HIDE = 3;

    /**
     * One snapshot of view, state and position. mCurrInfo holds what callers asked for and
     * mPrevInfo holds what a timer pass last applied, and every difference between them is work
     * for the next pass.
     */
    private class Info {
        public View view = null;
        public int status = STATE_STOPPED;
        public int x = 0;
        public int y = 0;
    }

    /**
     * Full constructor that the shorter ones delegate to; a null context or handler fails at once
     * with NullPointerException.
     */
    public FloatingViewManager(Context context, Handler handler,
                               float alpha, int gravity, boolean isTouchable, boolean isInScreen,
                               int updateIntervalMs) {
        // null 議論
        if (context == null) {
            throw new NullPointerException("context must be not null.");
        }

        if (handler == null) {
            throw new NullPointerException("handler must be not null.");
        }

        // 初期化
        mContext = context;
        mHandler = handler;
        mAlpha = alpha;
        mGravity = gravity;
        mTouchable = isTouchable;
        mInScreen = isInScreen;
        mUpdateIntervalMs = updateIntervalMs;
        // The overlay permission is read only once, here. If it is missing now, showImpl adds no
        // windows for the life of this instance, even after the permission is granted later.
        mCanOverlayOnCreated = canDrawOverlaysCompat(context);

        // window に view を表示するためのサービス
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        // 透過 view
        mTransView = new TransView(context);
        // Layout for the helper TransView window: wrap-content at the top-left corner, untouchable
        // and unfocusable, so it never takes input from other windows. setTransParams can replace
        // it before the next show.
        mTransParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        mTransParams.gravity = DEFAULT_GRAVITY;
        mTransParams.alpha = 1.0f;
        mTransParams.x = 0;
        mTransParams.y = 0;
    }

    /**
     * コンテキストでoverlay可能かどうか
     */
    public static boolean canDrawOverlaysCompat(Context context) {
        if (context == null) {
            throw new NullPointerException("context must be not null.");
        }

        // Marshmallow未満だとtrue固定
        if (!Os.isMarshmallowOrNewer()) {
            return true;
        }

        return Settings.canDrawOverlays(context);
    }

    public FloatingViewManager(Context context, Handler handler,
                               float alpha, int interval) {
        this(context, handler,
                alpha, DEFAULT_GRAVITY, DEFAULT_TOUCHABLE, DEFAULT_IN_SCREEN,
                interval);
    }

    public FloatingViewManager(Context context, Handler handler, int gravity, int interval) {
        this(context, handler,
                DEFAULT_ALPHA, gravity, DEFAULT_TOUCHABLE, DEFAULT_IN_SCREEN,
                interval);
    }

    public FloatingViewManager(Context context, Handler handler) {
        this(context, handler, DEFAULT_ALPHA, DEFAULT_GRAVITY,
                DEFAULT_TOUCHABLE, DEFAULT_IN_SCREEN, DEFAULT_UPDATE_INTERVAL_MS);
    }

    public FloatingViewManager(Context context, Handler handler,
                               boolean isTouchable) {
        this(context, handler, DEFAULT_ALPHA, DEFAULT_GRAVITY,
                isTouchable, DEFAULT_IN_SCREEN, DEFAULT_UPDATE_INTERVAL_MS);
    }

    public FloatingViewManager(Context context, Handler handler,
                               boolean isTouchable, boolean isInScreen) {
        this(context, handler, DEFAULT_ALPHA, DEFAULT_GRAVITY,
                isTouchable, isInScreen, DEFAULT_UPDATE_INTERVAL_MS);
    }


    /**
     * タイマー処理の有無を設定する
     * @param value 有効にする場合は true、無効にする場合は false を指定する
     */
    public void setTimerEnabled(boolean value) {
        // Read at the end of each timer pass and by updateOnHandler. Turning it off lets the
        // periodic loop end after its current pass; after that, changes are applied only by the
        // one-shot passes that updateOnHandler posts.
        mTimerEnabled = value;
    }

    /**
     * view を表示するための非同期処理を開始する
     * @return 開始できた場合は true を、できなかった場合は false を返す
     */
    public boolean start() {
        synchronized (mInfoLock) {
            // Only STOPPED can move to STARTED, so a second start returns false without posting a
            // second loop. The first pass runs mUpdateIntervalMs later, 200 ms by default.
            if (tryChangeState(STATE_STARTED)) {
                return mHandler.postDelayed(mOnTimerHandler, mUpdateIntervalMs);
            }

            return false;
        }
    }

    /**
     * view を表示するための非同期処理を停止する
     */
    public void stop() {
        synchronized (mInfoLock) {
            // Stopping is allowed only from SHOW or HIDE. After a start with no show or hide, this
            // call does nothing and the timer loop keeps running.
            if (tryChangeState(STATE_STOPPED)) {
                // タイマー処理停止
                mHandler.post(mHideTask);
                mHandler.post(mOnTimerHandler);
                // removeCallbacks drops every still-queued instance of the runnable, which ends
                // its self-reposting loop. The final update posted above goes with them, so what it
                // would record is recorded here: mHideTask has the windows removed, and the next
                // start and show see a change and add them again.
                mHandler.removeCallbacks(mOnTimerHandler);
                mPrevInfo.status = STATE_STOPPED;
                // The permission check is posted and then withdrawn the same way, so its queued
                // instances are dropped and its one-second loop ends.
                mHandler.post(mOnPermissionCheckTimerHandler);
                mHandler.removeCallbacks(mOnPermissionCheckTimerHandler);
            }
        }
    }

    /**
     * view を登録する
     */
    public void set(View view) {
        synchronized (mInfoLock) {
            // null 議論
            if (view == null) {
                throw new IllegalArgumentException("view must be not null.");
            }

            // Only records the view for the no-argument show; nothing reaches the window until
            // show runs and the next timer pass applies it.
            mCurrInfo.view = view;
        }
    }

    /**
     * view を表示する
     * @return 成功時は true を、失敗時は false を返す
     */
    public boolean show() {
        synchronized (mInfoLock) {
            // Passes the stored view, so calling this before set or show(View) throws
            // IllegalArgumentException for the null view.
            return show(mCurrInfo.view, mCurrInfo.x, mCurrInfo.y);
        }
    }

    /**
     * view を表示する
     * @param view 表示させるView
     * @return 成功時は true を、失敗時は false を返す
     */
    public boolean show(View view) {
        synchronized (mInfoLock) {
            return show(view, mCurrInfo.x, mCurrInfo.y);
        }
    }

    /**
     * view を表示する
     * @param view 表示させるView
     * @param x view を表示させる左端からの距離 [pixel]
     * @param y view を表示させる上端からの距離 [pixel]
     * @return 成功時は true を、失敗時は false を返す
     */
    public boolean show(View view, int x, int y) {
        // A temporary hide is left to the permission check posted below: it adds the windows
        // again once the permission activity is no longer in front.
        synchronized (mInfoLock) {
            if (view == null) {
                throw new IllegalArgumentException("view must be not null.");
            }

            // View表示を許可する状態に遷移
            tryChangeState(STATE_SHOW);
            // The result reflects the state after the attempt, not whether a move happened. An
            // overlay already in SHOW stays there, returns true and stores the new view and
            // position. A manager still in STOPPED returns false and keeps its old values.
            boolean result = (mCurrInfo.status == STATE_SHOW);

            // Viewの引数を更新する
            if (result) {
                mCurrInfo.view = view;
                mCurrInfo.x = x;
                mCurrInfo.y = y;
            }

            // Permissionチェック監視開始
            mHandler.post(mOnPermissionCheckTimerHandler);

            // The permission check posted just above reposts itself every second while the state
            // stays SHOW, and stops once it finds any other state. The view change itself is
            // applied later on the handler, not here.
            updateOnHandler();

            return result;
        }
    }

    /**
     * view を非表示にする (破棄しない)
     */
    public boolean hide() {
        synchronized (mInfoLock) {
            // View非表示に状態遷移
            tryChangeState(STATE_HIDE);

            updateOnHandler();

            // HIDE is reachable from STARTED or SHOW. A repeated hide fails the move but still
            // returns true because the state already is HIDE; from STOPPED it returns false.
            return (mCurrInfo.status == STATE_HIDE);
        }
    }

    /**
     * view を移動させる
     * @param x view を表示させる左端からの距離 [pixel]
     * @param y view を表示させる上端からの距離 [pixel]
     * @return 成功時は true を、失敗は false を返す
     */
    public boolean move(int x, int y) {
        synchronized (mInfoLock) {
            // Coordinates are only stored here. The next timer pass sees them differ from
            // mPrevInfo and relayouts the live view; with the timer disabled, the posted one-shot
            // pass does this.
            if (mCurrInfo.status == STATE_SHOW) {
                // すでに表示している場合のみViewの座標を更新する
                mCurrInfo.x = x;
                mCurrInfo.y = y;

                updateOnHandler();

                return true;
            }

            return false;
        }
    }

    /**
     * 状態遷移を試みる
     * @param nextState 遷移先の状態
     * @return 成功時は true を、失敗は false を返す
     */
    private boolean tryChangeState(int nextState) {
        if (canChangeState(nextState)) {
            // Captured before the write so onChangeState gets both ends of the move. Every caller
            // holds mInfoLock, which keeps the check and the write together.
            int prevState = mCurrInfo.status;

            mCurrInfo.status = nextState;

            onChangeState(prevState, nextState);

            return true;
        }

        return false;
    }

    /**
     * 状態遷移ができるかどうかを判定する
     * @param nextState 遷移先の状態
     * @return 遷移できる場合はtrueをできない場合はfalseを返す
     */
    private boolean canChangeState(int nextState) {
        Log.i(TAG, String.format("try change state: %d -> %d", mCurrInfo.status, nextState));

        // 状態遷移可能なパターンを列挙
        // 許可されたパターン以外はfalseを返す
        switch (mCurrInfo.status) {
            case STATE_STOPPED: {
                if (nextState == STATE_STARTED) {
                    return true;
                }
            } break;

            case STATE_STARTED: {
                if ((nextState == STATE_SHOW) ||
                        (nextState == STATE_HIDE)) {
                    return true;
                }
            } break;

            case STATE_SHOW: {
                if ((nextState == STATE_HIDE) ||
                        (nextState == STATE_STOPPED)) {
                    return true;
                }
            } break;

            case STATE_HIDE: {
                if ((nextState == STATE_SHOW) ||
                        (nextState == STATE_STOPPED)) {
                    return true;
                }
            } break;
        }

        // Any pair not listed above is refused, including a move to the same state.
        return false;
    }

    /**
     * 状態遷移が完了した後に呼び出される
     * @param oldState 古い状態
     * @param newState 新しい状態
     */
    private void onChangeState(int oldState, int newState) {
        Log.i(TAG, String.format("on change state: %d -> %d", oldState, newState));

        // 特に内部処理しない
    }

    /**
     * view を非表示にする (View破棄)
     */
    private void hideImpl() {
        synchronized (mActiveViewLock) {
            // mActiveView is set only once TransView.onDraw has added the content view, so both
            // windows are removed together only after that first draw. While it is null, the
            // window manager is left untouched.
            if (mActiveView != null) {
                mWindowManager.removeView(mTransView);
                mWindowManager.removeView(mActiveView);

                mActiveView = null;
            }
        }
    }

    /**
     * viewを現在の設定のまま表示する
     */
    private void showImpl() {
        synchronized (mActiveViewLock) {
            // The permission is read again on every call, so withdrawing it while running stops
            // any further adds.
            if (!mCanOverlayOnCreated || !canDrawOverlaysCompat(mContext)) {
                // 権限設定が正しくできていない状態では表示しない
                return;
            }

            if (mTemporaryHideView) {
                // 一時的にOverlayを非表示にする場合
                return;
            }

            View view = mCurrInfo.view;

            // とりあえず透過 view を表示させる
            mTransView.setView(view, generateLayoutParams());
            // Only the helper window is added here. The content view is added later from the
            // helper's first onDraw, using the params built just above.
            mWindowManager.addView(mTransView, mTransParams);
        }
    }

    /**
     * 表示したい view に対して必要なレイアウト設定オブジェクトを生成する
     * @return レイアウト設定オブジェクト
     */
    private WindowManager.LayoutParams generateLayoutParams() {
        // Built fresh from the current settings and the mCurrInfo position, so each call reflects
        // the latest move. TransView keeps this object and shifts it while drawing.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                getLayoutType(), getLayoutFlags(), PixelFormat.TRANSLUCENT);

        params.gravity = mGravity;
        params.alpha = mAlpha;
        params.x = mCurrInfo.x;
        params.y = mCurrInfo.y;

        return params;
    }

    @SuppressWarnings("deprecation")
    private int getLayoutFlags() {
        int flags = 0;

        // The defaults give IN_SCREEN | NO_LIMITS | NOT_TOUCHABLE | NOT_FOCUSABLE: the view may
        // extend past the screen edges and every touch passes through to the windows below.
        if (mInScreen) {
            flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                    WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        }

        if (mTouchable) {
            // Os.isIcsOrNewer always returns true, so a touchable view gets NOT_TOUCH_MODAL and
            // NOT_FOCUSABLE. It takes touches inside its bounds, lets touches outside reach other
            // windows, and never takes key focus.
            flags |= Os.isIcsOrNewer() ?
                    (WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) :
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        } else {
            flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        }

        return flags;
    }

    private int getLayoutType() {
        return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    }

    /* Handler上で汎用的にUpdate処理を実行する。 */
    private void updateOnHandler() {
        // With the periodic loop enabled nothing is posted, because the next pass within
        // mUpdateIntervalMs applies the change. With it disabled a single pass is queued, and that
        // pass does not repost itself.
        if (!mTimerEnabled) {
            mHandler.post(mOnTimerHandler);
        }
    }

    /* タイマー更新処理 */
    private final Runnable mOnTimerHandler = new Runnable() {
        @Override
        public void run()
        {
            synchronized (mInfoLock) {
                // A state change always rebuilds the windows from scratch. Within an unchanged
                // state only SHOW does any work, comparing the view first and then the position.
                if (mPrevInfo.status != mCurrInfo.status) {
                    // 状態が変化した
                    switch (mCurrInfo.status) {
                        case STATE_STOPPED:
                        case STATE_HIDE: {
                            // 非表示にする (破棄する)
                            hideImpl();
                        } break;

                        case STATE_SHOW: {
                            // とりあえず新しい状態に無理やり書き換える
                            hideImpl();
                            showImpl();
                            mPrevInfo.view = mCurrInfo.view;
                        } break;
                    }

                    // Recorded even when showImpl returned early because the permission is missing
                    // or a temporary hide is active. After a temporary hide, the permission check
                    // adds the windows again, not this loop.
                    mPrevInfo.status = mCurrInfo.status;
                }
                else {
                    // 状態に変化がない
                    // STATE_SHOWのときだけ動きあり
                    switch (mCurrInfo.status) {
                        case STATE_SHOW: {
                            // Taken inside mInfoLock, the same order as elsewhere in this pass;
                            // onDraw takes only mActiveViewLock.
                            synchronized (mActiveViewLock) {
                                if (mPrevInfo.view != mCurrInfo.view) {
                                    // Viewが変化したので外から設定し直したと判断
                                    hideImpl();
                                    showImpl();
                                    mPrevInfo.view = mCurrInfo.view;
                                }

                                // Position updates wait until onDraw has produced mActiveView.
                                // Until then mPrevInfo keeps the old coordinates, so later passes
                                // retry the change.
                                if (mActiveView != null) {
                                    if ((mPrevInfo.x != mCurrInfo.x) ||
                                            (mPrevInfo.y != mCurrInfo.y)) {
                                        // とりあえず無理やり座標を設定
                                        mTransView.setView(mActiveView,
                                                generateLayoutParams());
                                        // Forces another onDraw. Because mActiveView is already
                                        // set, that draw calls updateViewLayout with the new
                                        // params instead of adding the view again.
                                        mTransView.invalidate();

                                        mPrevInfo.x = mCurrInfo.x;
                                        mPrevInfo.y = mCurrInfo.y;
                                    }
                                }
                            }
                        } break;
                    }
                }
            }

            if (mTimerEnabled) {
                // Reposts itself only while the timer is enabled; otherwise this pass is the last
                // one.
                mHandler.postDelayed(this, mUpdateIntervalMs);
            }
        }
    };

    /** 権限付与Activityかどうかのチェック間隔 [ms] */
    private final static int mCheckPermissionSettingIntervalMs = 1000;

    /**
     * Shared by every instance, like the check time below, so all managers see one cached answer
     * per interval.
     */
    private static boolean mIsTopPermissionActivity = false;
    private static final Object mIsTopPermissionActivityLock = new Object();
    private static long mCheckPermissionActivityLastTime = 0;

    /**
     * 権限付与Activity (packageinstaller) を前面で実行中かどうかチェック
     * @param context 必要なContextを呼び出し元より渡してもらう
     * @return 権限付与Activityが前面で動作している場合はtrue、そうでない場合はfalseを返す
     */
    public static boolean CheckPermissionActivity(Context context) {
        synchronized (mIsTopPermissionActivityLock) {
            long now = System.currentTimeMillis();

            // The running-task query runs at most once per interval. A call at 5000 ms queries and
            // stores the answer, calls up to 6000 ms return it, and the first call after 6000 ms
            // queries again.
            if (now > mCheckPermissionActivityLastTime + mCheckPermissionSettingIntervalMs) {
                mCheckPermissionActivityLastTime = now;

                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);

                // An app that runs only a service has no task of its own to list.
                ComponentName component = tasks.isEmpty() ? null : tasks.get(0).topActivity;
                String component_name = (component == null) ? "" : component.getClassName();

                // Only the class name of the top activity in the most recent task is compared,
                // against these two prefixes. An empty name matches neither and gives false.
                if (component_name.startsWith("com.google.android.packageinstaller") ||
                        component_name.startsWith("com.android.packageinstaller")) {
                    // 隠す対象のActivity
                    mIsTopPermissionActivity = true;
                } else {
                    mIsTopPermissionActivity = false;
                }

                return mIsTopPermissionActivity;
            }
            else {
                return mIsTopPermissionActivity;
            }
        }
    }

    /**
     * Removes the windows on the handler thread without changing any state; stop posts it ahead of
     * its final timer work.
     */
    private final Runnable mHideTask = new Runnable() {
        @Override
        public void run() {
            // 強制的に非表示にする
            hideImpl();
        }
    };


    /**
     * パーミッションチェックタイマーイベント処理
     * 権限付与Activityを前面で実行すると一時的にViewを消し、前面でなくなると再表示する
     */
    private final Runnable mOnPermissionCheckTimerHandler = new Runnable() {
        @Override
        public void run() {
            synchronized (mInfoLock) {
                // The check runs and reposts only while the state is SHOW. Once it sees any other
                // state the loop ends without touching the windows.
                if (mCurrInfo.status == STATE_SHOW) {
                    if (CheckPermissionActivity(mContext)) {
                        // 権限付与Activityを前面実行中
                        hideImpl();
                        // Set after the removal so that showImpl refuses to add windows from the
                        // timer loop until this runnable clears the flag.
                        mTemporaryHideView = true;
                    }
                    else {
                        if (mTemporaryHideView) {
                            mTemporaryHideView = false;
                            // Only this branch restores the overlay after a temporary hide, about
                            // one second after the permission activity leaves the front.
                            showImpl();
                        }
                    }

                    mHandler.postDelayed(this, mCheckPermissionSettingIntervalMs);
                }
            }
        }
    };


    /**
     * Helper window content that draws nothing itself. Its onDraw runs on the UI thread after the
     * window is laid out, and adds or relayouts the real view with coordinates measured against
     * the helper's own screen position.
     */
    private class TransView extends View {
        private View mView;
        private WindowManager.LayoutParams mParams;

        /**
         * 透過 view のデフォルトコンストラクタ
         * @param context Context
         */
        public TransView(Context context) {
            super(context);
        }

        /**
         * Stores references only; the params object is reused and shifted on every draw.
         */
        public void setView(View view, WindowManager.LayoutParams params) {
            mView = view;
            mParams = params;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            synchronized (mActiveViewLock) {
                int[] location = new int[2];

                // Gets the helper window's screen offset; the helper sits at the top-left with the
                // default gravity.
                getLocationOnScreen(location);

                // Turns the requested position into one relative to the helper. For example, a
                // request of (100, 200) with the helper at (0, 63) passes (100, 137) to the window
                // manager.
                mParams.x -= location[0];
                mParams.y -= location[1];

                if (mActiveView == null) {
                    // The first draw after showImpl adds the content view and marks it active;
                    // later draws only relayout it.
                    mWindowManager.addView(mView, mParams);

                    mActiveView = mView;
                } else {
                    mWindowManager.updateViewLayout(mView, mParams);
                }

                // Restores the stored position, so the next draw subtracts from the requested
                // values again instead of moving the view further each time.
                mParams.x += location[0];
                mParams.y += location[1];
            }
        }
    }

    /**
     * Takes effect at the next showImpl; a helper window already added keeps its old layout, and a
     * null argument is logged and ignored.
     */
    public void setTransParams(WindowManager.LayoutParams params) {
        if(params == null) {
            Log.d(TAG,"argument is null");
            return;
        }
        mTransParams = params;
    }

    /**
     * Same layout as the constructor's default except alpha 0, so the helper window is fully
     * transparent.
     */
    public static WindowManager.LayoutParams generateTransParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS |
                        WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = DEFAULT_GRAVITY;
        params.alpha = 0.0f;
        params.x = 0;
        params.y = 0;

        return params;
    }
}
