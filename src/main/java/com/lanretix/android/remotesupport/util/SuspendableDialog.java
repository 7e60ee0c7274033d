package com.lanretix.android.remotesupport.util;

import android.app.Dialog;

/**
 * 一時的に Dialog を非表示、再表示するモジュール
 */
public class SuspendableDialog {

    /**
     * Dialog の保持
     */
    private final Dialog mDialog;

    /**
     * Dialog の show がリクエストされたかどうか (true: リクエスト済み)
     */
    private boolean mHasShowRequested = false;

    /**
     * コンストラクタ
     * @param dialog Dialog のインスタンス
     * @throws IllegalArgumentException 不正な引数が指定された場合
     */
    public SuspendableDialog(Dialog dialog) {
        // null 議論
        if (dialog == null) {
            throw new IllegalArgumentException("dialog must be not null.");
        }

        mDialog = dialog;
    }

    /**
     * Dialog を表示させる
     * @param pause 保留させるかどうか( true: 保留 / false: 未保留)
     */
    public void show(boolean pause) {
        // The request is recorded even when paused, so resume shows the dialog later.
        mHasShowRequested = true;

        if (!pause) {
            mDialog.show();
        }
    }

    /**
     * Dialog を非表示にする
     */
    public void hide() {
        // Clears the request so a later resume keeps the dialog dismissed.
        mHasShowRequested = false;
        mDialog.dismiss();
    }

    /**
     * Dialog を一時的に非表示にする
     */
    public void pause() {
        // A dialog whose show was requested is dismissed, and resume shows it again.
        if (mHasShowRequested) {
            mDialog.dismiss();
        }
    }

    /**
     * Dialog を再表示する
     */
    public void resume() {
        if (mHasShowRequested) {
            mDialog.show();
        } else {
            mDialog.dismiss();
        }
    }

    /**
     * Dialog を破棄する
     */
    public void dismiss() {
        mDialog.dismiss();
    }
}
