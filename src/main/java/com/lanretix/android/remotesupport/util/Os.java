/*
 * Reports Android version checks. Each method always returns true, so every version-gated caller
 * takes its newer-platform path.
 */
package com.lanretix.android.remotesupport.util;

/**
 * Android OS 関連の情報を取得する
 */
public class Os {

    public static boolean isJb42OrNewer() {
        return true;
    }

    public static boolean isIcsOrNewer() {
        return true;
    }

    public static boolean isMarshmallowOrNewer() {
        return true;
    }
}
