package com.dormevio.android.zhiyue.libproject.data;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

import com.dormevio.android.zhiyue.libproject.R;

public class ZhiYueOfflineServiceMonitor extends IntentService {
	
	ZhiYueOfflineService mService;
    boolean mBound = false;
    private String TAG = "ZhiYueOfflineServiceMonitor";
    private final CountDownLatch stopped = new CountDownLatch(1);

	public ZhiYueOfflineServiceMonitor() {
		super("zhiyue offline service");
		Log.d(TAG, "ZhiYueOfflineServiceMonitor constructor.");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		
		Intent intents;
		try {
			// The service class name comes from a resource, just as the monitor's does in the
			// offline service.
			intents = new Intent(this, Class.forName(this.getString(R.string.offline_service_class_name)));
			// Binding with BIND_AUTO_CREATE creates the offline service if it is not running. The
			// stop itself happens in onServiceConnected, which is waited for, since the monitor
			// is stopped and unbound as soon as this method returns.
			if (this.bindService(intents, mConnection, Context.BIND_AUTO_CREATE))
				stopped.await();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
		}

		Log.d(TAG, "ZhiYueOfflineServiceMonitor stop service method called.");
		
	}

    /** Defines callbacks for service binding, passed to bindService() */
    private ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
            // cast the IBinder to get the ZhiYueOfflineService instance, then stop the offline task
            ZhiYueOfflineService.LocalBinder binder = (ZhiYueOfflineService.LocalBinder) service;
            mService = binder.getService();
            // Stops the running task, then stops this monitor.
            mService.stopOffline();
            stopped.countDown();
            ZhiYueOfflineServiceMonitor.this.stopSelf();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
        }
    };

    @Override
    public void onDestroy() {
    	try {
	    	// mConnection is assigned when the object is built, so this check always passes.
	    	// Unbinding when no bind succeeded throws, and the empty catch absorbs that.
	    	if (mConnection != null) {
	    		unbindService(mConnection);
	    	}
    	} catch (java.lang.Exception e) {
    	}
    	super.onDestroy();
    }
}
