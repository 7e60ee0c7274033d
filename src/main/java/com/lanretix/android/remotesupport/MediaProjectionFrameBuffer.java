/*
 * Captures the device screen through a MediaProjection, draws it into an ImageReader-backed
 * virtual display, and hands each frame's pixel buffer to BitmapUtils.copyPixelsToBitmap along
 * with a scaled ARGB_8888 bitmap that callers poll. One MediaProjection, the Intent it was created
 * from, and one VirtualDisplayContainer are static and shared by every instance under
 * sMediaProjectionLock, and the container passes each latest frame to every registered Callback.
 * The expected order is an optional getMonitorInfo(), then start() to build the bitmap and
 * display, then repeated update()/isDirty()/getBitmap() polling, and finally stop(). Frames arrive
 * on the supplied Handler's thread and move mState from there.
 */
package com.lanretix.android.remotesupport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import jp.co.telvezo.android.framebuffer.DisplayUtility;
import jp.co.telvezo.android.framebuffer.FrameBufferInfo;
import jp.co.telvezo.android.framebuffer.IFrameBufferFromBitmap;
import jp.co.telvezo.graphics.BitmapUtils;

public class MediaProjectionFrameBuffer implements IFrameBufferFromBitmap {
  private static final String TAG = "MediaProjectionFrameBuffer";

  /**
   * update() moves IDLE to CAPTURING. The frame callback sets CAPTURED after a copy, or
   * INVALID_IMAGE_SIZE after a rejected buffer. update() returns to IDLE after reporting either of
   * those.
   */
  private static final int STATE_IDLE = 0;
  private static final int STATE_CAPTURING = 1;
  private static final int STATE_CAPTURED = 2;
  private static final int STATE_INVALID_IMAGE_SIZE = 3;

  /**
   * Guards the three static fields below, which all instances in the process share. init() drops
   * them, and terminate() stops and releases them.
   */
  private static final Object sMediaProjectionLock = new Object();
  private static MediaProjection sMediaProjection;
  /**
   * setupFrameBuffer compares this with == against an instance's Intent, so a different Intent
   * object always leads to a new projection, even if its contents are equal.
   */
  private static Intent sMediaProjectionIntentPrev;
  private static VirtualDisplayContainer sVirtualDisplayContainer;

  private final Object mLock = new Object();
  /**
   * Set by stopMediaProjection() and cleared by updateMediaProjectionIntent(). It only decides
   * whether update() returns 3 or 7 once the display size differs from the size at start.
   */
  private boolean mMediaProjectionStopped = false;

  /**
   * Holds the unscaled display size recorded by start(). update() and
   * updateMediaProjectionIntent() measure the display into mInfoTmp and compare width and height
   * against it.
   */
  private final FrameBufferInfo mInfoOnStart = new FrameBufferInfo();
  private final FrameBufferInfo mInfoTmp = new FrameBufferInfo();

  /**
   * Read only by start(). For example, 0.5 on a 1080x2400 display gives a 540x1200 bitmap and
   * virtual display, so a change takes effect at the next start().
   */
  private double mScale = 1f;

  private Bitmap mBitmap = null;
  private final Object mBitmapLock = new Object();
  private MediaProjection mMediaProjection = null;
  private MediaProjection.Callback mMediaProjectionCallback = null;
  private final Handler mHandler;
  private final MediaProjectionManager mMediaProjectionManager;
  private Intent mMediaProjectionIntent;
  private final WindowManager mWindowManager;
  private final DisplayUtility mDisplayUtility;

  /**
   * Read and written under mLock. The frame callback, update() and isDirty() all go through it.
   */
  private int mState = STATE_IDLE;

  // getMonitorInfo()で取得した情報をstart()で使うために保持する
  private final FrameBufferInfo mInfoKeptInOrcpDesktopSharing = new FrameBufferInfo();

  /**
   * Runs on the handler thread. Holding mBitmapLock means stop() cannot recycle mBitmap while
   * pixels are being copied into it. mLock is taken inside mBitmapLock, never the other way round.
   */
  private final Callback mCallback = new Callback() {
    @Override
    public void onImageAvailable(ByteBuffer imageBuffer, int rowStride) {
      synchronized (mBitmapLock) {
        if (mBitmap == null) {
          Log.d(TAG, "mBitmap is null...");
          return;
        }

        if (imageBuffer.capacity() <= 0 || rowStride <= 0) {
          Log.w(TAG, String.format("Received param is must be over than 0, (buffer.capacity(): %d, rowStride: %d)",
              imageBuffer.capacity(), rowStride));
          synchronized (mLock) {
            mState = STATE_INVALID_IMAGE_SIZE;
          }
          return;  // 不正なバッファーを処理しない
        }

        // Only the height is checked against the bitmap, with rowStride standing in for one row.
        // For example, capacity 10444800 with rowStride 4352 gives 2400 rows, which is accepted
        // for a 2400-high bitmap whatever its width.
        int actualBufferHeight = imageBuffer.capacity() / rowStride;
        if (actualBufferHeight != mBitmap.getHeight())
        {
          Log.w(TAG, String.format("Size of image buffer(w: %d, h: %d) is unmatch with mBitmap(w: %d, h: %d)",
              rowStride, actualBufferHeight, mBitmap.getWidth(), mBitmap.getHeight()));
          synchronized (mLock) {
            mState = STATE_INVALID_IMAGE_SIZE;
          }
          return;  // 不正なバッファーを処理しない
        }

        // The copy runs while mBitmapLock is still held, so getBitmap() callers wait for a
        // complete frame.
        BitmapUtils.copyPixelsToBitmap(mBitmap, imageBuffer, rowStride);
        // Set under mLock, as update() moves the state, so a frame is not overwritten with
        // CAPTURING.
        synchronized (mLock) {
          mState = STATE_CAPTURED;
        }
      }
    }
  };

  /**
   * Only stores its collaborators. No projection or display exists until start() calls
   * setupFrameBuffer.
   */
  public MediaProjectionFrameBuffer(Context context, Handler handler, Intent mediaProjectionIntent,
                                    MediaProjection.Callback mediaProjectionCallback) {
    mHandler = handler;
    mMediaProjectionIntent = mediaProjectionIntent;
    mMediaProjectionManager = (MediaProjectionManager) context.getSystemService(Context.MEDIA_PROJECTION_SERVICE);

    mMediaProjectionCallback = mediaProjectionCallback;
    mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    mDisplayUtility = new DisplayUtility();
  }

  /**
   * MediaProjection関連のstaticインスタンスを初期化します。
   * 再度MediaProjectionを使用したい場合には本メソッドを呼び出してください
   */
  public static void init() {
    // Only drops the references, without stopping the projection or releasing the display. The
    // next setupFrameBuffer then finds no projection and no previous Intent, and builds new ones.
    synchronized (sMediaProjectionLock) {
      sMediaProjection = null;
      sMediaProjectionIntentPrev = null;
      sVirtualDisplayContainer = null;
    }
  }

  /**
   * MediaProjection関連のstaticインスタンスを終了します。
   * 本メソッドを呼び出した場合、他のすべてのMediaProjectionFrameBufferのMediaProjectionが停止されます
   */
  public static void terminate() {
    synchronized (sMediaProjectionLock) {
      if (sMediaProjection != null) {
        sMediaProjection.stop();
        sMediaProjection = null;
      }
      sMediaProjectionIntentPrev = null;
      if (sVirtualDisplayContainer != null) {
        sVirtualDisplayContainer.releaseVirtualDisplay();
      }
      sVirtualDisplayContainer = null;
    }
  }

  @Override
  public int connect() {
    // connect() and shutdown() do nothing and report 0.
    return 0;
  }

  @Override
  public int shutdown() {
    return 0;
  }

  @Override
  public int setScale(double scale) {
    // Takes effect only at the next start(), which multiplies the display size by it.
    mScale = scale;
    return 0;
  }

  @Override
  public int getMonitorInfo(int id, FrameBufferInfo info) {
    // The id is ignored. info is filled with the current real display size, and a copy is kept so
    // start() uses the same size even if the display turns in between.
    synchronized (mLock) {
      getMonitorInfo(info);
      mInfoKeptInOrcpDesktopSharing.copy(info);
    }
    return 0;
  }

  @Override
  public int start(int id, FrameBufferInfo info) {
    synchronized (mLock) {
      // getMonitorInfo()で保持した情報があればそれを使う
      if (mInfoKeptInOrcpDesktopSharing.width == 0
          && mInfoKeptInOrcpDesktopSharing.height == 0) {
        // Nothing was kept, because both the kept width and height are still 0, so the display is
        // measured now.
        getMonitorInfo(info);
      } else {
        info.copy(mInfoKeptInOrcpDesktopSharing);
      }
    }

    // The casts truncate. For example, 0.75 * 2401 = 1800.75 gives 1800. The same w and h size
    // both the bitmap and the virtual display, which the height check in the frame callback relies
    // on.
    int w = (int) (mScale * info.width);
    int h = (int) (mScale * info.height);
    Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

    // Returns only 0 or -1. On -1 the new bitmap is recycled and the previous mBitmap is kept.
    final int ret = setupFrameBuffer(w, h);
    if (ret == 0) {
      synchronized (mBitmapLock) {
        // The unscaled info is stored, so update() compares it against the unscaled real display
        // size.
        mInfoOnStart.copy(info);
        mBitmap = bitmap;
        mState = STATE_IDLE;
      }

    } else if (ret == -1) {
      // 例外発生時
      if (bitmap != null) {
        bitmap.recycle();
      }
    }
    return ret;
  }

  @Override
  public int stop() {
    // Only this instance's frame callback and projection callback are removed. The shared display
    // and projection keep running for init()/terminate() or a later setup to handle.
    synchronized (mLock) {
      if (sVirtualDisplayContainer != null) {
        sVirtualDisplayContainer.unregisterCallback(mCallback);
      }
      if (mMediaProjection != null && mMediaProjectionCallback != null) {
        mMediaProjection.unregisterCallback(mMediaProjectionCallback);
      }
    }
    // Recycling under mBitmapLock means the frame callback cannot be copying into the bitmap at
    // the same time. It sees null afterwards and returns.
    synchronized (mBitmapLock) {
      if (mBitmap != null) {
        mBitmap.recycle();
        mBitmap = null;
      }
    }
    return 0;
  }

  @Override
  public int update() {
    // A size change, such as 1080x2400 turning to 2400x1080, skips the state machine. Every call
    // then returns 7, or 3 after stopMediaProjection(), until a new start() records the new size.
    getMonitorInfo(mInfoTmp);
    final boolean hasOrientationChanged = (mInfoTmp.width != mInfoOnStart.width || mInfoTmp.height != mInfoOnStart.height);

    if (!hasOrientationChanged) {
      synchronized (mLock) {
        // Frames set CAPTURED whatever the current state. The first update() after start() returns
        // 6 and marks CAPTURING, the next update() after a frame returns 0 and goes back to IDLE,
        // and a rejected buffer is reported once as 7.
        switch (mState) {
          case STATE_IDLE:
            mState = STATE_CAPTURING;
            return 6;
          case STATE_CAPTURING:
            return 6;
          case STATE_CAPTURED:
            mState = STATE_IDLE;
            return 0;
          case STATE_INVALID_IMAGE_SIZE:
            mState = STATE_IDLE;
            return 7;
          default:
            return 6;
        }
      }
    }

    if (mMediaProjectionStopped) {
      return 3;
    } else {
      return 7;
    }
  }

  @Override
  public Bitmap getBitmap() {
    synchronized (mBitmapLock) {
      return mBitmap;
    }
  }

  @Override
  public boolean isDirty() {
    // True only from a copied frame until the update() call that returns 0.
    synchronized (mLock) {
      return (mState == STATE_CAPTURED);
    }
  }

  /**
   * Reports the real full size of the default display with 32 bpp. stride is 0 and size is -1, and
   * nothing is marked as scaled or rotated.
   */
  private void getMonitorInfo(FrameBufferInfo info) {
    final Display defaultDisplay = mWindowManager.getDefaultDisplay();
    Point point = mDisplayUtility.getRealSize(defaultDisplay);
    info.width = point.x;
    info.height = point.y;
    info.bpp = 32;
    info.pixelFormat = 14;
    info.orientation = 0;
    info.stride = 0;
    info.size = -1;
    info.fd = null;
    info.bufferIsScaled = false;
    info.bufferIsRotated = false;
  }

  /**
   * Only sets the flag and stops nothing. It changes update()'s size-change result from 7 to 3
   * until a new Intent is given.
   */
  public void stopMediaProjection() {
    synchronized (mLock) {
      mMediaProjectionStopped = true;
    }
  }

  public int updateMediaProjectionIntent(Intent intent) {
    getMonitorInfo(mInfoTmp);
    final boolean hasOrientationChanged = (mInfoTmp.width != mInfoOnStart.width || mInfoTmp.height != mInfoOnStart.height);

    // The new virtual display reuses the existing bitmap size, which is already scaled, so
    // incoming frames keep matching mBitmap. If the size changed or start() has not produced a
    // bitmap, only the Intent is stored and 7 is returned. The bitmap is read under its lock, as
    // stop() on another thread may clear it.
    final Bitmap bitmap = getBitmap();
    if (!hasOrientationChanged && bitmap != null) {
      synchronized (mLock) {
        // The old display and reader are closed. The new Intent differs from the shared previous
        // one, so setupFrameBuffer also stops the projection and builds a fresh container.
        if (sVirtualDisplayContainer != null) {
          sVirtualDisplayContainer.unregisterCallback(mCallback);
          sVirtualDisplayContainer.releaseVirtualDisplay();
        }
        if (mMediaProjection != null && mMediaProjectionCallback != null) {
          mMediaProjection.unregisterCallback(mMediaProjectionCallback);
        }

        mMediaProjectionIntent = intent;
      }
      final int ret = setupFrameBuffer(bitmap.getWidth(), bitmap.getHeight());
      if (ret == 0) {
        synchronized (mLock) {
          mState = STATE_IDLE;
          mMediaProjectionStopped = false;
        }
      }
      return ret;

    }

    // The stored Intent is used by the next start() through setupFrameBuffer.
    synchronized (mLock) {
      mMediaProjectionIntent = intent;
      mMediaProjectionStopped = false;
    }

    return 7;
  }

  /**
   * Reuses the shared projection only when this instance holds the same Intent object that created
   * it, and otherwise stops the old projection and discards the container. Then it creates
   * whatever is missing and registers this instance's callbacks. The statics are first copied
   * under the lock so the reuse decision works on one snapshot.
   */
  private int setupFrameBuffer(int width, int height) {
    MediaProjection mediaProjection;
    VirtualDisplayContainer virtualDisplayContainer;
    synchronized (sMediaProjectionLock) {
      mediaProjection = sMediaProjection;
      virtualDisplayContainer = sVirtualDisplayContainer;
    }

    try {
      synchronized (sMediaProjectionLock) {
        if (sMediaProjectionIntentPrev != null && mMediaProjectionIntent == sMediaProjectionIntentPrev) {
          // 前回と同じIntentなら既存のMediaProjectionを使いまわす
        } else {
          // 前回と違うIntentなら再作成対象
          virtualDisplayContainer = null;
          if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
          }
          sMediaProjectionIntentPrev = mMediaProjectionIntent;
        }
        if (mediaProjection == null) {
          mediaProjection = getMediaProjection();
          if (mediaProjection == null) {
            throw new RuntimeException("getMediaProjection() failed.");
          }
          sMediaProjection = mediaProjection;
        }
        // This runs on every successful setup, including when the projection is reused.
        mediaProjection.registerCallback(mMediaProjectionCallback, mHandler);
        if (virtualDisplayContainer == null) {
          virtualDisplayContainer = new VirtualDisplayContainer();
          sVirtualDisplayContainer = virtualDisplayContainer;
        }
      }
      // Called outside sMediaProjectionLock, because registerCallback may take that lock inside
      // the container's own lock when it sets up the display.
      if (!virtualDisplayContainer.registerCallback(mCallback, width, height, mHandler)) {
        throw new RuntimeException("registerCallback() failed.");
      }

      synchronized (mLock) {
        // Set only after both registrations succeed, so stop() unregisters from the projection
        // this instance actually registered with.
        mMediaProjection = mediaProjection;
      }
    } catch (Exception e) {
      e.printStackTrace();
      // On any failure the projection is stopped before -1 is returned, and no longer shared, so
      // the next setup asks for a new one instead of reusing the stopped one.
      if (mediaProjection != null) {
        mediaProjection.stop();
        synchronized (sMediaProjectionLock) {
          sMediaProjection = null;
          sMediaProjectionIntentPrev = null;
        }
      }
      return -1;
    }
    return 0;
  }

  private MediaProjection getMediaProjection() {
    // The stored Intent is passed as the result data with RESULT_OK. A null return makes
    // setupFrameBuffer fail with -1.
    return mMediaProjectionManager.getMediaProjection(Activity.RESULT_OK, mMediaProjectionIntent);
  }

  /**
   * Owns the one ImageReader and VirtualDisplay shared through sVirtualDisplayContainer. Each
   * latest frame is delivered to every registered Callback while the container's own mLock is
   * held, and that lock shadows the outer mLock.
   */
  private class VirtualDisplayContainer implements ImageReader.OnImageAvailableListener {
    private static final int CALLBACKS_COUNT = 2;
    private final Object mLock = new Object();
    private ImageReader mImageReader = null;
    private VirtualDisplay mVirtualDisplay = null;
    private final ArrayList<MediaProjectionFrameBuffer.Callback> mCallbacks = new ArrayList<>(CALLBACKS_COUNT);

    public VirtualDisplayContainer() {
    }

    /**
     * The projection is read from sMediaProjection, so setupFrameBuffer stores it there before
     * registering. If it is null, creation throws and false is returned.
     */
    private boolean setupVirtualDisplay(int width, int height, Handler handler) {
      MediaProjection mediaProjection;
      VirtualDisplay virtualDisplay = null;
      ImageReader imageReader = null;

      synchronized (sMediaProjectionLock) {
        mediaProjection = sMediaProjection;
      }

      // Two buffers let acquireLatestImage drop an older pending frame in favour of a newer one.
      final int imageLimit = 2;

      try {
        imageReader = createImageReader(width, height, imageLimit);
        imageReader.setOnImageAvailableListener(this, handler);

        synchronized (mLock) {
          // Swapping mImageReader first makes onImageAvailableLocked ignore any frame still
          // arriving from the old reader, because of its identity check.
          final ImageReader previousImageReader = mImageReader;
          mImageReader = imageReader;

          // An existing display is resized to the same 160 dpi used at creation instead of being
          // recreated. The reader it drew into until now is closed once the new one is attached.
          if (mVirtualDisplay != null) {
            // 既存のVirtualDisplayはリサイズして新しいSurfaceに付け替える
            mVirtualDisplay.resize(width, height, 160);
            mVirtualDisplay.setSurface(imageReader.getSurface());
            if (previousImageReader != null) {
              previousImageReader.close();
            }
          } else {
            virtualDisplay = createVirtualDisplay(mediaProjection, imageReader);
            mVirtualDisplay = virtualDisplay;
          }
          return true;
        }

      } catch (Exception e) {
        // 失敗時は作成したものを解放してfalseを返す
      }
      if (virtualDisplay != null) {
        virtualDisplay.release();
      }
      if (imageReader != null) {
        imageReader.close();
      }
      return false;
    }

    private ImageReader createImageReader(int width, int height, int imageLimit) {
      // An RGBA_8888 reader produces a single plane, which is why onImageAvailableLocked reads
      // only plane 0.
      return ImageReader.newInstance(width, height, PixelFormat.RGBA_8888, imageLimit);
    }

    private VirtualDisplay createVirtualDisplay(MediaProjection mediaProjection, ImageReader imageReader) {
      // AUTO_MIRROR makes the virtual display show the default display's contents. The 160 dpi
      // here must match the resize in setupVirtualDisplay.
      return mediaProjection.createVirtualDisplay("OdaContextMediaProjection",
          imageReader.getWidth(), imageReader.getHeight(), 160, // [dpi]
          DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, imageReader.getSurface(), null, null);
    }

    /**
     * mCallbacks is kept, but with the reader gone the next registerCallback sets up a new display
     * before adding.
     */
    public void releaseVirtualDisplay() {
      synchronized (mLock) {
        if (mVirtualDisplay != null) {
          mVirtualDisplay.release();
          mVirtualDisplay = null;
        }

        if (mImageReader != null) {
          mImageReader.close();
          mImageReader = null;
        }
      }
    }

    /**
     * width and height are used only when setup runs. If callbacks exist and the display is live,
     * the callback is added and frames keep the existing size. A callback registered twice is
     * called twice per frame, and unregisterCallback removes one entry.
     */
    public boolean registerCallback(Callback callback, int width, int height, Handler handler) {
      if (callback == null)
        return false;

      synchronized (mLock) {
        if ((!mCallbacks.isEmpty() && mImageReader != null && mVirtualDisplay != null)
            || setupVirtualDisplay(width, height, handler)) {
          mCallbacks.add(callback);
          Log.d(TAG, String.format("register callback. num:%d", mCallbacks.size()));
          return true;
        }
      }
      return false;
    }

    public void unregisterCallback(Callback callback) {
      if (callback == null)
        return;

      synchronized (mLock) {
        mCallbacks.remove(callback);
        Log.d(TAG, String.format("unregister callback. num:%d", mCallbacks.size()));
      }
    }

    @Override
    public void onImageAvailable(ImageReader imageReader) {
      // The container lock is held through every callback, and each callback then takes
      // mBitmapLock and the outer mLock. Registering or unregistering waits until delivery ends.
      synchronized (mLock) {
        onImageAvailableLocked(imageReader);
      }
    }

    private void onImageAvailableLocked(ImageReader imageReader) {
      if (imageReader == null) {
        Log.e(TAG, "imageReader is null.");
        return;
      }
      if (mImageReader == null) {
        Log.w(TAG, "mImageReader is null.");
        return;
      }
      if (imageReader != mImageReader) {
        Log.w(TAG, "imageReader is not expected one. skip this image.");
        return;
      }

      // Null when no new image is pending. Older pending images are dropped in favour of the
      // latest.
      Image image = imageReader.acquireLatestImage();
      if (image == null) {
        return;
      }

      try {
        // The finally block still closes the image on this path, so the reader never runs out of
        // its two buffers.
        if (mCallbacks.isEmpty()) {
          Log.d(TAG, "mCallbacks is empty...");
          return;
        }

        final Image.Plane plane = image.getPlanes()[0];
        // The buffer is rewound once, and every callback receives the same object, so a callback
        // that moves its position affects the ones after it.
        final ByteBuffer imageBuffer = (ByteBuffer) ((Buffer) plane.getBuffer()).rewind();
        for (MediaProjectionFrameBuffer.Callback callback : mCallbacks) {
          if (callback != null) {
            callback.onImageAvailable(imageBuffer, plane.getRowStride());
          }
        }

      } finally {
        image.close();
      }
    }
  }

  /**
   * The default does nothing, so a subclass overrides only what it needs.
   */
  public abstract static class Callback {
    public void onImageAvailable(ByteBuffer imageBuffer, int rowStride) {
    }
  }
}
