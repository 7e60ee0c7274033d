/*
 * Extends WebView to report each scroll change to one callback and to signal when the visible area
 * reaches the bottom of the content.
 */
package com.lanretix.android.remotesupport.util;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * スクロール検出時にコールバックが設定されるWebView
 */
public class ScrollCheckWebView extends WebView {

    /**
     * Holds at most one listener; setCallback replaces it, and null turns off both reporting and
     * the bottom check.
     */
    private ICallback mCallback;

    public ScrollCheckWebView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public ScrollCheckWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public ScrollCheckWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollCheckWebView(Context context) {
        super(context);
    }

    public void setCallback(ICallback callback) {
        mCallback = callback;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (mCallback != null) {
            mCallback.onScroll(l, t);

            // スクロール終了検出処理
            int verticalScrollRange = computeVerticalScrollRange();
            int verticalScrollEnd = t + computeVerticalScrollExtent();
            // The bottom is reached when the top plus the visible height covers the full range.
            // For example, range 3000, extent 800 and top 2200 give 3000, so onScrolledEnd fires,
            // and it fires again on every later scroll event that stays there.
            if(verticalScrollEnd >= verticalScrollRange)
            {
                mCallback.onScrolledEnd();
            }
        }
    }

    public interface ICallback {
        void onScroll(int left,int top);
        void onScrolledEnd();
    }
}
