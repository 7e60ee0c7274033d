package com.lanretix.android.remotesupport;

import com.lanretix.android.remotesupport.webapi.OperatorEndPoint;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

/**
 * セッションサービスが終了後の動作に持ち越すセッション状態を格納するクラス
 * - リモートコントロールの動作状態
 * - Webブラウザの操作ログ
 */
public class SessionState implements Serializable {

    /**
     * Kept fixed so that serialized states stay readable after compatible field changes.
     */
    private static final long serialVersionUID = 1L;

    /** 接続先のオペレータ */
    private final OperatorEndPoint mEndPoint;
    /** リモートコントロールの動作状態 (SessionServiceBase.FUNCTION_XXX) */
    private final int mActiveFunction;
    /** リモートコントロールの許可状態 (永続許可 = true, 毎回許可 = false) */
    private final boolean mAcceptsRemoteControlPermanently;
    /** これまでのWebブラウザの操作ログ */
    private final List<String> mOperationLog;
    /** 通信用ユーザID */
    private final String mSmsUid;

    /**
     * @param ep 接続先のオペレータ (not null)
     * @param activeFunction リモートコントロールの動作状態 (SessionServiceBase.FUNCTION_XXX)
     * @param accepsRemoteControlPermanently リモートコントロールの許可状態 (永続許可 = true, 毎回許可 = false)
     * @param operationLog これまでのWebブラウザの操作ログ (not null)
     * @param smsUid 通信用ユーザID
     * @exception IllegalArgumentException パラメータがnullの場合
     */
    public SessionState(OperatorEndPoint ep,
                        String smsUid,
                        int activeFunction,
                        boolean accepsRemoteControlPermanently,
                        List<String> operationLog) {

        // ep and operationLog are required; smsUid may be null.
        if (ep == null) {
            throw new IllegalArgumentException("ep must be not null.");
        }
        // Only function values 0 to 3 are accepted; anything else throws.
        switch (activeFunction) {
        case FunctionStatus.NONE:
        case FunctionStatus.REMOTE_CONTROL:
        case FunctionStatus.DESKTOP_PAINT:
        case FunctionStatus.POINT_INDICATOR:
            break;
        default:
            throw new IllegalArgumentException("unexpected activeFunction.");
        }
        if (operationLog == null) {
            throw new IllegalArgumentException("ep must be not null.");
        }

        mEndPoint = ep;
        mActiveFunction = activeFunction;
        mAcceptsRemoteControlPermanently = accepsRemoteControlPermanently;
        // The list is stored as given, not copied, so later changes by the caller or through
        // getOperationLog() show up here.
        mOperationLog = operationLog;
        mSmsUid = smsUid;
    }

    public SessionState(OperatorEndPoint ep) {
        // Defaults: no user id, function 0, per-time permission (false) and an empty log.
        this(ep, null, FunctionStatus.NONE, false, new LinkedList<String>());
    }

    public SessionState(OperatorEndPoint ep, String smsUid) {
        this(ep, smsUid, FunctionStatus.NONE, false, new LinkedList<String>());
    }

    /**
     * 接続先のオペレータを取得する
     * @return 接続先のオペレータ
     */
    public OperatorEndPoint getEndPoint() {
        return mEndPoint;
    }

    /**
     * リモートコントロールの動作状態を取得する
     * @return リモートコントロールの動作状態 (SessionServiceBase.FUNCTION_XXX)
     */
    public int getActiveFunction() {
        return mActiveFunction;
    }

    /**
     * リモートコントロールの許可状態を取得する
     * @return リモートコントロールの許可状態 (永続許可 = true, 毎回許可 = false)
     */
    public boolean getAcceptesRemoteControlPermanently() {
        return mAcceptsRemoteControlPermanently;
    }

    /**
     * これまでのWebブラウザの操作ログを取得する
     * @return Webブラウザの操作ログ
     */
    public List<String> getOperationLog() {
        // Returns the stored list itself, so changes to it change this state.
        return mOperationLog;
    }

    /**
     * 通信用ユーザIDを取得する　
     * @return 通信用ユーザID
     */
    public String getSmsUid() {
        return mSmsUid;
    }
}
