package com.dormevio.android.zhiyue.sport.data;

import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

import com.dormevio.android.zhiyue.sport.R;

/**
 * Started from the tap on the ongoing notification. It binds to the offline service only to ask it
 * to stop.
 */
public class ZhiYueOfflineServiceMonitor extends IntentService {

    ZhiYueOfflineService mService;
    private String TAG = "ZhiYueOfflineServiceMonitor";
    
    boolean mBound = false;
    private final CountDownLatch stopped = new CountDownLatch(1);

    public ZhiYueOfflineServiceMonitor() {
    	super("zhiyue offline service");
    	Log.d(TAG, "ZhiYueOfflineServiceMonitor constructor."); 
    }
    
    
    /**
     * Defines callbacks for service binding, passed to bindService()
     */
	private ServiceConnection mConnection = new ServiceConnection() {

	    // Runs on the main thread while onHandleIntent waits for it. The stop request is issued
	    // and the monitor then stops itself.
	    @Override
	    public void onServiceConnected(ComponentName className, IBinder service) {
	        // Bound to the offline service: stop its running task
	        ZhiYueOfflineService.LocalBinder binder = (ZhiYueOfflineService.LocalBinder) service;
	        mService = binder.getService();
	        mService.stopOffline();
	        stopped.countDown();
	        
	        ZhiYueOfflineServiceMonitor.this.stopSelf();
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName arg0) {
	    }
	};

    @Override
    protected void onHandleIntent(Intent monitorIntent) {

    	
        try {
			Intent intent = new Intent(this, Class.forName(getString(R.string.offline_service_class_name)));
			// BIND_AUTO_CREATE creates the offline service if it is not running. In that case
			// stopOffline finds no task and only sets the flag. The monitor waits for the
			// connection, since it is stopped and unbound as soon as this method returns.
			if (bindService(intent, mConnection, Context.BIND_AUTO_CREATE))
				stopped.await();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
		}
                        
        Log.d(TAG, "ZhiYueOfflineServiceMonitor stop service method called."); 
    }
    
    
    @Override
    public void onDestroy() {
        try{ 
            // mConnection is always non-null. unbindService throws if the bind never happened,
            // which the empty catch absorbs.
            if (mConnection!=null) 
            {
                unbindService(mConnection);
            }  
        }catch (Exception e)
        {
        	
        }
        super.onDestroy();
    }    
    
    
}
