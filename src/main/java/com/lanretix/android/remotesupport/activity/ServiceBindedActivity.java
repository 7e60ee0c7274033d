/*
 * Binds an activity to OruService and passes the connection on to subclasses through two hooks.
 * onCreate starts a background thread that builds the service intent, lets onSetupServiceIntent
 * add to it, and binds. The connection callback stores the interface and then posts the subclass
 * hook to mHandler. mServiceLock guards mService and mServiceBound across the bind thread, the
 * callbacks and unbindService(boolean); onDestroy unbinds without stopping the service.
 */
package com.lanretix.android.remotesupport.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import com.lanretix.android.remotesupport.IOruService;
import com.lanretix.android.remotesupport.OruService;

public class ServiceBindedActivity extends BaseActivity {
    private Handler mHandler = new Handler();

    protected final Object mServiceLock = new Object();
    protected boolean mServiceBound = false;
    protected IOruService mService = null;
    protected Intent mServiceIntent = null;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            synchronized (mServiceLock) {
                mService = IOruService.Stub.asInterface(service);
                mServiceBound = true;
            }

            // The hook runs later from mHandler's queue, outside the lock and after this callback
            // returns.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    ServiceBindedActivity.this.onServiceConnected();
                }
            });
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The service is gone but the binding stays, so onDestroy still unbinds.
            synchronized (mServiceLock) {
                mService = null;
            }
        }
    };

    /**
     * onCreate
     * @see BaseActivity#onCreate(Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new Thread(new Runnable() {
            @Override
            public void run() {
                if (!mServiceBound) {
                    mServiceIntent = new Intent(ServiceBindedActivity.this, OruService.class);
                    // Subclasses add to the intent here, on the bind thread rather than the UI
                    // thread.
                    onSetupServiceIntent(mServiceIntent);
                    // Bound from here on, even if the activity is destroyed before it connects.
                    synchronized (mServiceLock) {
                        // Records whether bindService succeeded; when it is false,
                        // unbindService(boolean) does nothing.
                        mServiceBound = bindService(mServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
                    }
                }
            }
        }).start();
    }

    /**
     * onDestroy
     * @see BaseActivity#onDestroy()
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unbindService(false);
    }

    /**
     * The flag is cleared before unbinding, so a repeated call, such as onDestroy after an
     * explicit unbind, does nothing; the service is stopped only when asked, using the intent it
     * was bound with.
     */
    protected void unbindService(boolean stopService) {
        synchronized (mServiceLock) {
            if (mServiceBound) {
                mServiceBound = false;

                unbindService(mServiceConnection);
                if (stopService) {
                    stopService(mServiceIntent);
                }
            }
        }
    }

    protected void onSetupServiceIntent(Intent serviceIntent) {
    }

    /**
     * Empty hook run from mHandler once connected; mService is set by then unless a disconnect
     * came first.
     */
    protected void onServiceConnected() {
    }
}
