/*
 * Overlays a peer's pen strokes on this device's screen. Coordinates from the peer are shifted to
 * the overlay's own origin and drawn into a static square bitmap. A repeating handler timer pushes
 * that bitmap to the overlay view only when something has changed. The constructor posts creation
 * of the view (a SurfaceView before API 33, an ImageView from 33 on) and adds it as a
 * non-focusable, non-touchable overlay window. The lifecycle methods post work that toggles
 * visibility, clears the buffer, and starts or stops the redraw timer and a permission-check timer
 * that runs while mVisible, guarded by mVisibleLock, is true. The stroke methods draw into the
 * bitmap directly, without posting.
 */
package jp.co.telvezo.oru.peer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.hardware.input.InputManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lanretix.android.remotesupport.R;
import com.lanretix.android.remotesupport.util.FloatingViewManager;
import com.lanretix.android.remotesupport.util.Os;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

@SuppressWarnings("RedundantThrows")
public class DesktopPaint {
    /**
     * onDesktopPaintStarted and onDesktopPaintStopped are called straight from onStarted and
     * onStopped on the caller's thread, so they may run before the posted view work has run.
     */
    public interface ICallback {
        void onDesktopPaintStarted();
        void onDesktopPaintStopped();
    }

    private final int PEN_COLOR;
    private final long UPDATE_INTERVAL_MS;
    private final boolean ANTI_ALIAS;
    private final int STRIDE_WIDTH;
    private final String TAG = "DesktopPaint";
    /**
     * Overlay permission as sampled once at construction; adding and removing the view both
     * require it.
     */
    private final boolean mDrawableOverlay;

    private final Context mContext;
    private final Handler mHandler;
    private final WindowManager mWindowManager;
    private final Paint mPaint = new Paint();
    private final Canvas mCanvas;
    private final ICallback mCallback;
    private DesktopPaintInterface mPaintView;
    /**
     * Set by onStartedDraw only when overlay permission is held and cleared by onStoppedDraw;
     * drawLine draws nothing while it is false.
     */
    private boolean mDrawing = false;
    /**
     * Set by clear and drawLine and reset by mOnTimerHandler, so the view is invalidated only on
     * ticks that follow a change.
     */
    private boolean mUpdated = false;
    /**
     * Only the SurfaceView variant reads this: its next invalidate wipes the surface instead of
     * drawing the bitmap.
     */
    private boolean mNeedsClear = false;
    /**
     * Last point of the current stroke in view-relative coordinates; each segment starts here and
     * then moves it to the segment's end.
     */
    private int mStartX = 0;
    private int mStartY = 0;
    private int mStopX = 0;
    private int mStopY = 0;
    private int mCheckPermissionSettingIntervalMs = 1000;
    /**
     * Guards mVisible, which lifecycle runnables write and the permission-check timer reads to
     * decide whether to reschedule itself.
     */
    private Object mVisibleLock = new Object();
    private WindowManager.LayoutParams mTransParams = new WindowManager.LayoutParams();
    private boolean mVisible;
    /**
     * True while the permission-check timer has hidden the view, so it can show the view again
     * once the check turns false.
     */
    private boolean mTemporaryHideView;

    /**
     * Common calls of the two view variants, so the rest of the class does not depend on which one
     * was built; both are Views and are cast to View for the window manager.
     */
    private interface DesktopPaintInterface {
        boolean isAttachedToWindow();
        void invalidate(Bitmap bitmap);
        void setVisibility(int visibility);
        void getLocationOnScreen(int[] array);
    }

    /**
     * Static, so it is created once and shared by every DesktopPaint instance; later instances
     * build their canvas over the same pixels.
     */
    private static Bitmap mBackBuffer;

    /**
     * Draws the bitmap into a transparent surface. mHolder is non-null only between surfaceCreated
     * and surfaceDestroyed, and invalidations outside that span are dropped.
     */
    private class DesktopPaintSurfaceView extends SurfaceView implements SurfaceHolder.Callback, DesktopPaintInterface {
        private SurfaceHolder mHolder = null;

        @Override
        protected void onAttachedToWindow() {
            logWithCurrentTimeMillis("onAttachedToWindow");
            super.onAttachedToWindow();
        }

        @Override
        protected void onDetachedFromWindow() {
            logWithCurrentTimeMillis("onDetachedFromWindow");
            super.onDetachedFromWindow();
        }

        public DesktopPaintSurfaceView(Context context) {
            super(context);
            final SurfaceHolder holder = getHolder();

            holder.setFormat(PixelFormat.TRANSPARENT);
            holder.addCallback(this);
        }

        /**
         * The bitmap is drawn over what the surface already shows, so transparent pixels in a
         * freshly cleared buffer would not erase old strokes. A pending clear therefore wipes the
         * surface instead, and that frame does not draw the bitmap.
         */
        public void invalidate(Bitmap bitmap) {
            final SurfaceHolder holder = mHolder;

            if (holder != null) {
                final Canvas canvas = holder.lockCanvas();

                if (mNeedsClear) {
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                    Log.i(TAG, "DesktopPaintView::invalidate() clear");
                    mNeedsClear = false;
                }
                else {
                    canvas.drawBitmap(bitmap, 0, 0, null);
                }
                mHolder.unlockCanvasAndPost(canvas);
            }
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            logWithCurrentTimeMillis("surfaceChanged");
            // Shows the current buffer as soon as the surface is ready or resized, rather than
            // waiting for the timer to see a change.
            invalidate(mBackBuffer);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            logWithCurrentTimeMillis("surfaceCreated");
            mHolder = holder;
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            logWithCurrentTimeMillis("surfaceDestroyed");
            mHolder = null;
        }
    }

    /**
     * Shows the bitmap through setImageBitmap and starts invisible; mNeedsClear is not consulted
     * because the cleared buffer itself shows as transparent.
     */
    private class DesktopPaintImageView extends ImageView implements DesktopPaintInterface {
        @Override
        protected void onAttachedToWindow() {
            logWithCurrentTimeMillis("onAttachedToWindow");
            super.onAttachedToWindow();
        }

        @Override
        protected void onDetachedFromWindow() {
            logWithCurrentTimeMillis("onDetachedFromWindow");
            super.onDetachedFromWindow();
        }

        public DesktopPaintImageView(Context context) {
            super(context);

            setLayoutParams(
                    new WindowManager.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
            setVisibility(View.INVISIBLE);
        }

        @Override
        public void invalidate(Bitmap bitmap) {
            setImageBitmap(bitmap);
        }
    }

    /**
     * Rejects null arguments, reads pen settings from resources, creates the shared buffer on
     * first use, then posts creation of the view. Posted tasks on one handler run in order, so
     * runnables posted later by the lifecycle methods find mPaintView assigned.
     */
    public DesktopPaint(Context context, Handler handler, ICallback callback) {

        if (context == null) throw new NullPointerException("context must be not null.");
        if (handler == null) throw new NullPointerException("handler must be not null.");
        if (callback == null) throw new NullPointerException("callback must be not null.");
        mContext = context;
        mHandler = handler;
        mCallback = callback;
        PEN_COLOR = mContext.getResources().getColor(R.color.desktop_paint_pen_color);
        UPDATE_INTERVAL_MS = mContext.getResources().getInteger(R.integer.desktop_paint_update_interval_ms);
        // Any nonzero resource value turns anti-aliasing on.
        boolean antiAlias = mContext.getResources().getInteger(R.integer.desktop_paint_anti_alias) != 0;
        ANTI_ALIAS = antiAlias;
        STRIDE_WIDTH = mContext.getResources().getInteger(R.integer.desktop_paint_stride_width);
        mDrawableOverlay = FloatingViewManager.canDrawOverlaysCompat(mContext);
        mWindowManager = (WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE);
        mPaint.setColor(PEN_COLOR);
        mPaint.setAntiAlias(antiAlias);
        mPaint.setStrokeWidth(STRIDE_WIDTH);
        final Display display = mWindowManager.getDefaultDisplay();

        // The buffer is a square of the longer screen side. For example, a 1080x2400 display gives
        // 2400x2400, which covers the screen in either orientation.
        if (mBackBuffer == null) {
            int screenResolution;

            // getRealSize reports the full display size; older releases fall back to getWidth and
            // getHeight.
            if (Os.isJb42OrNewer()) {
                final Point size = new Point(0, 0);
                display.getRealSize(size);
                screenResolution = Math.max(size.x, size.y);
            }
            else {
                screenResolution = Math.max(display.getWidth(), display.getHeight());
            }

            mBackBuffer = Bitmap.createBitmap(screenResolution,
                                              screenResolution,
                                              Bitmap.Config.ARGB_8888);
        }
        mCanvas = new Canvas(mBackBuffer);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Android 13(API level:33) or later
                    mPaintView = new DesktopPaintImageView(mContext);
                } else {
                    // Before Android 13(API level:33)
                    mPaintView = new DesktopPaintSurfaceView(mContext);
                }
                mPaintView.setVisibility(View.INVISIBLE);

                synchronized (mVisibleLock) {
                  mVisible = false;
                }
                // The window matches the buffer size and is anchored top-left;
                // FLAG_LAYOUT_NO_LIMITS lets it extend past the screen edges.
                mTransParams.width = mBackBuffer.getWidth();
                mTransParams.height = mBackBuffer.getHeight();
                mTransParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                mTransParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                mTransParams.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
                mTransParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                // Not focusable and not touchable, so keys and touches pass through to whatever
                // lies beneath.
                mTransParams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
                mTransParams.format = PixelFormat.TRANSLUCENT;
                mTransParams.gravity = Gravity.TOP|Gravity.LEFT;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Android 12(API level:31) or later
                    mTransParams.alpha = getAdjustObscuringOpacityForTouch();
                }
                logWithCurrentTimeMillis("addView");
                // Added only if permission was held at construction and is still held now.
                // Otherwise the view stays unattached, and updateAlpha and onClosed skip their
                // window-manager calls.
                if (mDrawableOverlay && FloatingViewManager.canDrawOverlaysCompat(mContext)) {
                    mWindowManager.addView((View)mPaintView, mTransParams);
                }
            }
        });
    }

    /* package */ void onInitialized() {
        Log.i(TAG, "onInitialized");
    }

    /*package*/ void onStarted() {
        Log.i(TAG, "onStarted");
        // Inside the runnable the view is shown, its alpha refreshed, and the buffer cleared so
        // earlier strokes do not reappear. mVisible is set before the permission timer is posted
        // because that timer stops once it sees mVisible false.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPaintView.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Android 12(API level:31) or later
                    updateAlpha(getAdjustObscuringOpacityForTouch());
                }
                clear();

                synchronized (mVisibleLock) {
                    mVisible = true;
                }
                // The first redraw comes one interval later; the mUpdated set by clear makes that
                // tick push the empty frame.
                mHandler.postDelayed(mOnTimerHandler, UPDATE_INTERVAL_MS);
                mHandler.post(mOnPermissionCheckTimerHandler);
            }
        });
        mCallback.onDesktopPaintStarted();
    }

    /*package*/ void onStartedDraw(int x, int y) {
        Log.i(TAG, String.format("onStartedDraw(%d, %d)", x, y));
        // Screen to view coordinates: with the view at screen (0, 80), input (300, 500) becomes
        // (300, 420).
        final int[] location = adjustLocation(x, y);
        x = location[0];
        y = location[1];

        // Without overlay permission, mDrawing stays false and the points that follow are ignored
        // until the next start.
        if (FloatingViewManager.canDrawOverlaysCompat(mContext)) {
            mDrawing = true;
        }
        else {
            mDrawing = false;
        }
        mStartX = x;
        mStartY = y;
    }

    /*package*/ void onIndicated(int x, int y) {
        Log.i(TAG, String.format("onIndicated(%d, %d)", x, y));

        final int[] location = adjustLocation(x, y);
        x = location[0];
        y = location[1];
        // Extends the stroke from the last point to this one.
        drawLine(x, y);
    }

    /*package*/ void onCleared() {
        Log.i(TAG, "onCleared");
        // Hides the view, clears the buffer, shows the view again and refreshes alpha; mVisible is
        // set to true, but the permission timer is not posted from here.
        mHandler.post(new Runnable(){
            @Override
            public void run() {
                mPaintView.setVisibility(View.INVISIBLE);
                clear();
                mPaintView.setVisibility(View.VISIBLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // Android 12(API level:31) or later
                    updateAlpha(getAdjustObscuringOpacityForTouch());
                }

                synchronized(mVisibleLock) {
                    mVisible = true;
                }
            }
        });
    }

    /*package*/ void onStoppedDraw(int x, int y) {
        Log.i(TAG, String.format("onStoppedDraw(%d, %d)", x, y));
        final int[] location = adjustLocation(x, y);
        x = location[0];
        y = location[1];

        // mDrawing is reset only when a stroke was active, which is exactly when drawLine returns
        // true.
        if (drawLine(x, y)) {
            mDrawing = false;
        }
    }

    /*package*/ void onStopped() {
        Log.i(TAG, "onStopped");
        // Removing both timers ends the redraw loop; mVisible false also keeps the permission
        // timer from rescheduling if it is already running.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mPaintView.setVisibility(View.INVISIBLE);
                clear();

                synchronized(mVisibleLock) {
                    mVisible = false;
                }

                mHandler.removeCallbacks(mOnTimerHandler);
                mHandler.removeCallbacks(mOnPermissionCheckTimerHandler);
            }
        });
        mCallback.onDesktopPaintStopped();
    }

    /*package*/ void onClosed() {
        Log.i(TAG, "onClosed");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                clear();
                mPaintView.setVisibility(View.INVISIBLE);

                synchronized(mVisibleLock) {
                    mVisible = false;
                }

                logWithCurrentTimeMillis("removeView");
                mHandler.removeCallbacks(mOnTimerHandler);
                mHandler.removeCallbacks(mOnPermissionCheckTimerHandler);

                // Removes the view only if it was allowed to be added and is still attached.
                if (mDrawableOverlay && mPaintView.isAttachedToWindow()) {
                    mWindowManager.removeView((View)mPaintView);
                }
            }
        });
    }

    /**
     * Reschedules itself every UPDATE_INTERVAL_MS until removed. Several strokes within one
     * interval produce a single invalidate.
     */
    private Runnable mOnTimerHandler = new Runnable() {
        @Override
        public void run() {
            if (mUpdated) {
                mPaintView.invalidate(mBackBuffer);
                mUpdated = false;
            }
            mHandler.postDelayed(this, UPDATE_INTERVAL_MS);
        }
    };

    /**
     * Runs every mCheckPermissionSettingIntervalMs while mVisible is true. When
     * CheckPermissionActivity reports true it hides the view; when the check turns false again it
     * shows the view only if this timer hid it. Once mVisible is false it does not reschedule,
     * which ends the loop.
     */
    private Runnable mOnPermissionCheckTimerHandler = new Runnable() {
        @Override
        public void run() {
            synchronized(mVisibleLock) {
                if (mVisible) {
                    if (FloatingViewManager.CheckPermissionActivity(mContext)) {
                        mPaintView.setVisibility(View.INVISIBLE);
                        mTemporaryHideView = true;
                    }
                    else {
                        if (mTemporaryHideView) {
                            mPaintView.setVisibility(View.VISIBLE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                // Android 12(API level:31) or later
                                updateAlpha(getAdjustObscuringOpacityForTouch());
                            }
                        }
                        mTemporaryHideView = false;
                    }
                    mHandler.postDelayed(this, mCheckPermissionSettingIntervalMs);
                }
            }
        }
    };

    /**
     * Returns a new array holding the input minus the view's on-screen origin.
     */
    private int[] adjustLocation(int x, int y) {
        int[] location = new int[2];

        mPaintView.getLocationOnScreen(location);
        location[0] = x - location[0];
        location[1] = y - location[1];
        return location;
    }

    /**
     * Wipes the buffer to transparent; mUpdated makes the timer push the change, and mNeedsClear
     * tells the surface variant to wipe its surface.
     */
    private void clear() {
        mCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        mUpdated = true;
        mNeedsClear = true;
    }

    /**
     * Returns false and draws nothing when no stroke is active. A zero-length segment is drawn as
     * a point so a tap still leaves a mark; the end point then becomes the next start.
     */
    private boolean drawLine(int x1, int y1) {
        if (mDrawing) {
            mStopX = x1;
            mStopY = y1;

            if (mStartX == mStopX && mStartY == mStopY) {
                mCanvas.drawPoint(mStartX, mStartY, mPaint);
            }
            else {
                mCanvas.drawLine(mStartX, mStartY, mStopX, mStopY, mPaint);
            }
            mStartX = mStopX;
            mStartY = mStopY;
            mUpdated = true;
            return true;
        }
        else {
            return false;
        }
    }

    private void logWithCurrentTimeMillis(String text) {
        long currentTimeMillis = System.currentTimeMillis();

        // Tags the message with wall-clock milliseconds.
        Log.i(TAG, String.format("%s: %d", text, currentTimeMillis));
    }

    /**
     * Returns the platform's maximum obscuring opacity for touch minus 0.3. The reflective lookup
     * falls back to 0.8, giving 0.5, if the method is missing or cannot be invoked. The result is
     * not clamped here; updateAlpha clamps it.
     */
    private float getAdjustObscuringOpacityForTouch() {
        float opacity = 0.8F; // default opacity.
        float result = 0.0F;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12(API level:31) or later
            // This is the restriction on opacity for windows which obscure user touch input.
            InputManager service = (InputManager) mContext.getSystemService(Context.INPUT_SERVICE);
            Method method = null;

            try {
                // use java reflection.
                method = InputManager.class.getMethod("getMaximumObscuringOpacityForTouch");
            } catch (SecurityException e) {
                e.printStackTrace();
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            }

            if (method != null) {
                try {
                    // invoke returns an Object, which this cast unboxes to a float.
                    opacity = (float) method.invoke(service);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }
            }
        }

        result = opacity - 0.3F;

        return result;
    }

    /**
     * Clamps to 0..1 and applies it at once through updateViewLayout while the view is attached to
     * the window manager; a view never added, without overlay permission, only keeps the value.
     */
    private void updateAlpha(float alpha) {
        float result = alpha;

        if(result < 0.0F) {
            result = 0.0F;
        }
        else if (result > 1.0F) {
            result = 1.0F;
        }

        mTransParams.alpha = result;
        if (mPaintView.isAttachedToWindow()) {
            mWindowManager.updateViewLayout(((View)mPaintView), mTransParams);
        }
    }
}
