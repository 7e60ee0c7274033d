/*
 * Reports screen rotation in the peer protocol's numbering. It also swaps the static home
 * wallpaper for a black image and back, but only when the resource flag is on and the callback
 * confirms a remote-support session. The saved wallpaper and the blacked-out flag live in the
 * callback, not in this class. onWallpaperClear(true) saves the wallpaper and blacks it out;
 * onWallpaperClear(false) restores the saved bitmap. restoreWallpaper sets a given bitmap, gated
 * only by the resource flag.
 */
package jp.co.telvezo.oru.peer;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.lanretix.android.remotesupport.R;

import java.io.IOException;

@SuppressWarnings("RedundantThrows")
public class DesktopSharing {
    public interface ICallback {
        void setWallpaperClear(boolean clear);
        boolean isWallpaperClear();
        void setBitmap(Bitmap bitmap);
        Bitmap getBitmap();
        boolean isRemoteSupport(Object param);
    }

    private final String TAG = "DesktopSharing";

    /**
     * Protocol codes 0 to 3 sent to the peer, counted in the opposite direction from Surface
     * rotations.
     */
    private final int PROTOCOL_ROTATION_0   = 0;
    private final int PROTOCOL_ROTATION_90  = 1;
    private final int PROTOCOL_ROTATION_180 = 2;
    private final int PROTOCOL_ROTATION_270 = 3;
    private int mOrientation = PROTOCOL_ROTATION_0;
    private boolean mWallpaperControolerEnabled = false;

    private final ICallback mCallback;
    private final Object mParam;
    private final Display mDisplay;
    private final WallpaperManager mWallpaperManager;
    private final Bitmap mWallpaperBlack;

    public DesktopSharing(Context context, ICallback callback, Object param) {
        if (context == null) throw new NullPointerException("context must be not null.");
        if (callback == null) throw new IllegalArgumentException("callback must be not null.");
        mCallback = callback;
        mParam = param;
        mDisplay = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        mWallpaperManager = WallpaperManager.getInstance(context);
        mWallpaperBlack = BitmapFactory.decodeResource(context.getResources(), R.drawable.wallpaper_black);
        mWallpaperControolerEnabled = context.getResources().getInteger(R.integer.wallpaper_controller_enabled) != 0;
    }

    void onInitialized() {
        Log.i(TAG, "onInitialized");
    }

    /* package */ void onClosed() {
        Log.i(TAG, "onClosed");
    }

    /**
     * Surface rotations 90 and 270 swap to protocol 3 and 1, while 0 and 180 stay the same. An
     * unmatched value returns the previous mOrientation.
     */
    int OnRequestOrientation() {
        switch (mDisplay.getOrientation()) {
        case Surface.ROTATION_0:
            mOrientation = PROTOCOL_ROTATION_0;
            break;
        case Surface.ROTATION_90:
            mOrientation = PROTOCOL_ROTATION_270;
            break;
        case Surface.ROTATION_180:
            mOrientation = PROTOCOL_ROTATION_180;
            break;
        case Surface.ROTATION_270:
            mOrientation = PROTOCOL_ROTATION_90;
            break;
        }
        return mOrientation;
    }

    void onWallpaperClear(boolean doesScreenBlack) {
        Log.i(TAG, "doesScreenBlack:" + doesScreenBlack);
        // Does nothing unless the resource enables it and the callback reports remote support for
        // mParam.
        if (!mWallpaperControolerEnabled || !mCallback.isRemoteSupport(mParam)) {
            return;
        }
        // A non-null WallpaperInfo means a live wallpaper, which is left untouched.
        if (mWallpaperManager.getWallpaperInfo() != null) {
            Log.i(TAG, "A live wallpaper cannot be removed because it doesn't correspond.");
            return;
        }
        if (doesScreenBlack) {
            // This guard keeps a second call from saving the black image as the wallpaper to
            // restore.
            if (mCallback.isWallpaperClear()) {
                // すでに墨消し壁紙となっている
                return;
            }
            try {
                // The current wallpaper is handed to the callback only after setBitmap succeeds,
                // so an IOException leaves the flag false.
                Bitmap bitmap = ((BitmapDrawable)mWallpaperManager.getDrawable()).getBitmap();
                mWallpaperManager.setBitmap(mWallpaperBlack);
                mCallback.setBitmap(bitmap);
                mCallback.setWallpaperClear(true);
            }
            catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        } else {
            if (!mCallback.isWallpaperClear()) {
                // すでに墨消し解除されている
                return;
            }
            try {
                Bitmap bitmap = mCallback.getBitmap();
                // With no saved bitmap, the flag stays true and the wallpaper is left black.
                if (bitmap != null) {
                    mWallpaperManager.setBitmap(bitmap);
                    mCallback.setWallpaperClear(false);
                }
            }
            catch (IOException e) {
                Log.e(TAG, e.toString());
            }
        }
    }

    /**
     * Skips the remote-support and live-wallpaper checks; an IOException from setBitmap reaches
     * the caller.
     */
    public void restoreWallpaper(Bitmap bitmap) throws IOException {
        if (!mWallpaperControolerEnabled) {
            return;
        }
        mWallpaperManager.setBitmap(bitmap);
    }
}
