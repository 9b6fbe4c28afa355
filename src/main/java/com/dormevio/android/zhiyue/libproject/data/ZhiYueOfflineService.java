/*
 * Downloads article bodies for offline reading on a background thread, then their images if
 * settings allow, and shows progress in a status-bar notification. A client binds through
 * LocalBinder and calls startOffline, which runs offlineProcess on a new thread. stopOffline,
 * called from another thread, sets isCancelled, which the worker checks between steps, and
 * interrupts the thread. Notification id 1 is the live progress, id 2 the finished notice and id 3
 * the cancelled notice, and all three are drawn from the shared contentView. isProcessing is set
 * when a run begins and cleared by cancelTask or by the finished path in the finally block.
 */
package com.dormevio.android.zhiyue.libproject.data;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.dormevio.android.zhiyue.libproject.GlobalSettings;
import com.dormevio.android.zhiyue.libproject.Main;
import com.dormevio.android.zhiyue.libproject.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class ZhiYueOfflineService extends Service {
	
    // Binder given to clients
    private final IBinder mBinder = new LocalBinder();
    private NotificationManager mNotificationManager;
    private RemoteViews contentView;
    private PendingIntent contentIntentDone;
    private PendingIntent contentIntent;
    
    private Thread offlineTask;
    /**
     * Written by stopOffline on the caller's thread and read by the worker at each checkpoint; set
     * back to false only by startOffline.
     */
    private boolean isCancelled = false;    
    /**
     * Keeps startOffline from launching a second worker while one is running.
     */
    private boolean isProcessing = false;
    private Notification notification;
    private Notification notificationDone;
    
    private String TAG = "ZhiYueOfflineService";
    
    /**
     * Class used for the client Binder.
     */
    public class LocalBinder extends Binder {
    	/**
    	 * Returns the service instance itself, so a client bound in the same process can call
    	 * startOffline and stopOffline directly.
    	 */
    	public ZhiYueOfflineService getService() {
            return ZhiYueOfflineService.this;
        }
    }

    private void offlineProcess() {
		Log.d(TAG, "ZhiYueOfflineService offlineProcess started.");

        isProcessing = true;

		// create notification
		int icon = android.R.drawable.stat_sys_download;
		CharSequence tickerText = null;
        long when = System.currentTimeMillis();

        notification = new Notification(icon, tickerText, when);
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        
        contentView = new RemoteViews(this.getPackageName(), R.layout.zhiyue_offline_notify_layout);
        contentView.setImageViewResource(R.id.zhiyue_offline_app_icon, R.drawable.app_icon);
        contentView.setTextViewText(R.id.zhiyue_offline_status_text, this.getString(R.string.OfflineContent));
        contentView.setTextViewText(R.id.zhiyue_offline_status_percent_text, "0%");
        contentView.setProgressBar(R.id.zhiyue_offline_progress_bar, 100, 0, false);
        
        notification.contentView = contentView;

        Intent notificationIntent = null;
		try {
			// Tapping the progress notification starts the service whose class is named by a
			// string resource.
			notificationIntent = new Intent(this, Class.forName(this.getString(R.string.offline_service_monitor_class_name)));
		} catch (ClassNotFoundException e1) {
			e1.printStackTrace();
		}
		contentIntent = PendingIntent.getService(this, 0, notificationIntent, 0);
		notification.contentIntent = contentIntent;
        
        String ns = Context.NOTIFICATION_SERVICE;
        mNotificationManager = (NotificationManager) this.getSystemService(ns);
        // Id 1 is the progress notification; each later update changes contentView and re-posts
        // the same Notification under this id.
        mNotificationManager.notify(1, notification);
        
    	try {
			ArrayList<String> allImageIds = new ArrayList<String>();
    		ZhiYueAPI api = new ZhiYueAPI(this);
    		if (this.isCancelled) {
    			this.cancelTask();
    			return;
    		}
			// Without a network, recent and liked lists stay null, so only the ids from offInfo
			// are fetched.
			VoOfflineInfo offInfo = api.getOfflineInfo();
			ArrayList<VoRecentArticle> recentArticles = null;
			ArrayList<VoArticleDetail> myLikedArticles = null;
			if (api.isNetworkable()) {
				recentArticles = api.getMyArticles("");
				myLikedArticles = api.getArticlesILiked("");
			}
    		if (this.isCancelled) {
    			this.cancelTask();
    			return;
    		}			
			
			// offcount is the denominator for the article percentage. A zero total ends the run,
			// and the finally block still posts the finished notice because isCancelled is false.
			int offcount = offInfo.getArticleUniqueCount();
			if (recentArticles != null && recentArticles.size() > 0) {
				offcount += recentArticles.size();
			} 
			if (myLikedArticles != null && myLikedArticles.size() > 0) {
				offcount += myLikedArticles.size();
			}
			if (offcount == 0) return;
    		if (this.isCancelled) {
    			this.cancelTask();
    			return;
    		}			
			
			// Recent and liked ids are merged into this set, so an id that appears in several
			// lists is fetched once.
			HashSet<String> offline_articleId_set = offInfo.getArticleIds();

			if (recentArticles != null) {
				for (int pos = 0; pos < recentArticles.size(); pos ++) {
					offline_articleId_set.add(recentArticles.get(pos).getId());
				}
			}
			if (myLikedArticles != null) {
				for (int pos = 0; pos < myLikedArticles.size(); pos ++) {
					offline_articleId_set.add(myLikedArticles.get(pos).getId());
				}
			}
			
			String[] offline_articleId_array = new String[offline_articleId_set.size()];
			offline_articleId_set.toArray(offline_articleId_array);
			int offline_article_count = 0;
			
			// fetch article bodies in batches of 30 ids
			for (int k=0; ;k++) {
	    		if (this.isCancelled) {
	    			this.cancelTask();
	    			return;
	    		}
	    		String articleIds="";
	    		// Each pass joins ids k*30 to k*30+29 with trailing commas. With 65 ids, pass 0
	    		// takes 0–29, pass 1 takes 30–59, pass 2 takes 60–64 and stops at index 65, and
	    		// pass 3 builds an empty string, which ends the outer loop.
	    		for (int i = k*30; i < k*30+30; i++) {
	    			if (i<offline_articleId_array.length) {
	    				articleIds += offline_articleId_array[i] + ",";
	    			} else {
	    				contentView.setTextViewText(R.id.zhiyue_offline_status_percent_text, "100%");
	    				contentView.setProgressBar(R.id.zhiyue_offline_progress_bar, 100, 100, false);		    					
	    				break;
	    			}
	    		}
	    		if (articleIds.equals("")) break;
				// String.split drops the trailing empty piece left by the final comma, so this
				// adds exactly the number of ids in the batch.
				offline_article_count += articleIds.split("[,]").length;
				ArrayList<String> articleImageIds = api.getOfflineArticlesBody(articleIds);
				// Image ids from every batch are collected here and downloaded only after all
				// bodies are fetched.
				allImageIds.addAll(articleImageIds);

                //update notification message percentage
                contentView.setTextViewText(R.id.zhiyue_offline_status_text, this.getString(R.string.OfflineContent));
                // The article phase fills only about the first 5% of the bar: with offcount 60,
                // after 30 articles 30*100/60/20 gives 2%.
                contentView.setTextViewText(R.id.zhiyue_offline_status_percent_text, String.valueOf(offline_article_count*100/offcount/20) + "%");
				contentView.setProgressBar(R.id.zhiyue_offline_progress_bar, 100, offline_article_count*100/offcount/20, false);		    					

                mNotificationManager.notify(1, notification);
			}

            
			// A setting of "0" skips images; returning here still reaches the finally block, which
			// posts the finished notice.
			boolean isContainPic = !new GlobalSettings(this).getOfflineContainPic().equals("0");
			if (!isContainPic) return;

			int offline_image_count = 0;
			int last_notify_percent = 0;
			int curPercentValue = 0;
			for (String articleImageId : allImageIds) {
				if (this.isCancelled) {
					this.cancelTask();
					return;
				}				
				api.downloadBitmap(ZhiYueAPI.generateImageUrl(articleImageId, "2"));
				offline_image_count ++;
				
				// image occupies 95% of the process except starting to check ids of each article.
				curPercentValue = offline_image_count * 100 * 19 / 20 / allImageIds.size() + 5;
				
				// Images fill 95% of the bar on top of a 5% start: with 40 images the first gives
				// 1*100*19/20/40 + 5 = 7 and the last gives 95 + 5 = 100. The notification is
				// re-posted only when this whole percentage rises.
				if (curPercentValue > last_notify_percent) {
					last_notify_percent = curPercentValue;
	                //update notification message percentage
	                contentView.setTextViewText(R.id.zhiyue_offline_status_text, this.getString(R.string.OfflineContent));
	                contentView.setTextViewText(R.id.zhiyue_offline_status_percent_text, String.valueOf(curPercentValue) + "%");
					contentView.setProgressBar(R.id.zhiyue_offline_progress_bar, 100, curPercentValue, false);		    					
					mNotificationManager.notify(1, notification);
				}
			}
			
    	} catch (Exception e) {
    		// A failed download, or one cut short by stopOffline's interrupt, ends as cancelled
    		// rather than finished, and a later run can start.
    		Log.w(TAG, "ZhiYueOfflineService task failed.", e);
    		this.isCancelled = true;
    		this.cancelTask();
    	} finally {
    		// mark offline completed, unless already cancelled
    		if (!this.isCancelled) {
	    		// Reached on normal completion and on early returns that were not cancels; a
	    		// cancel has already posted its own notice through cancelTask.
	    		try {
	    			mNotificationManager.cancel(1);
	    		} catch (Exception e) {
	    		} finally {
		            icon = android.R.drawable.stat_sys_download_done;      // icon from resources
		            when = System.currentTimeMillis();              // notification time
		            notificationDone = new Notification(icon, this.getString(R.string.Offline_status_finish), when);
		            // The progress layout is reused with the finish text and an empty click hint,
		            // and tapping the notice opens the activity in contentIntentDone.
		            notificationDone.contentView = contentView;
		            notificationDone.contentIntent = contentIntentDone;
		            contentView.setTextViewText(R.id.zhiyue_offline_status_text, this.getString(R.string.Offline_status_finish));
		            contentView.setTextViewText(R.id.zhiyue_offline_click_text, "");
		            notificationDone.flags = Notification.FLAG_AUTO_CANCEL;
		            mNotificationManager.notify(2, notificationDone);

		            isProcessing = false;
		            Log.d(TAG, "ZhiYueOfflineService task finished.");
	    		}
    		}
    	}
	}
    
    /**
     * Replaces the progress notification with an auto-cancelling one under id 3 and clears
     * isProcessing so that startOffline can run again.
     */
    private void cancelTask() {
        try {
        	mNotificationManager.cancel(1);
        } catch (Exception e2) {
        }		    		
        
        int icon = android.R.drawable.stat_sys_download_done;      // icon from resources
        long when = System.currentTimeMillis();              // notification time
        Notification notificationCancel = new Notification(icon, null, when);
        notificationCancel.flags = Notification.FLAG_AUTO_CANCEL;
        contentView.setTextViewText(R.id.zhiyue_offline_click_text, this.getString(R.string.Offline_status_cancelled));
		notificationCancel.contentView = contentView;
		notificationCancel.contentIntent = contentIntentDone;
		mNotificationManager.notify(3, notificationCancel);

        isProcessing = false;		    		
        Log.d(TAG, "ZhiYueOfflineService task canceled.");
    }
    
	/**
	 * Does nothing while a run is active; otherwise clears the cancel flag, which an earlier stop
	 * leaves set, before starting the worker.
	 */
	public void startOffline() {
		if (!isProcessing) {
			isCancelled = false;
			offlineTask = new Thread(new Runnable() {
				public void run() {
					offlineProcess();
				}
			});
			offlineTask.start(); 
		}
	}
	
	public boolean isProcessing() {
		return isProcessing;
	}
	
	/**
	 * The progress notification is removed at once, while the worker notices the flag at its next
	 * checkpoint, or sooner if the interrupt makes a blocking call throw.
	 */
	public void stopOffline() {
		try {
			mNotificationManager.cancel(1);
		} catch (Exception e) {
		}
		if (isProcessing) {
			Toast.makeText(this, R.string.offline_stopping, Toast.LENGTH_SHORT).show();
		}
		this.isCancelled = true;
		if (offlineTask != null) {
			try {
				offlineTask.interrupt();
			} catch (Exception e) {
			}
		}		
	}
	
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }
    
    @Override
    public void onDestroy() {
    	offlineTask = null;
        Log.d(TAG, "ZhiYueOfflineService onDestroy. set offline thread to null");
    	super.onDestroy();
    }
    
    @Override
    public void onCreate() {
    	Intent notificationIntentDone = new Intent(this, Main.class);

        // Opens Main; used by both the finished and the cancelled notices.
        contentIntentDone = PendingIntent.getActivity(this, 0, notificationIntentDone, 0);
        
		try {
	    	mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
	    	// Clears a progress notification left by an earlier instance of the service.
	    	mNotificationManager.cancel(1);
		} catch (Exception e) {
		}        
        Log.d(TAG, "ZhiYueOfflineService onCreate.");
    	super.onCreate();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "ZhiYueOfflineService onStartCommand. ");
    	return super.onStartCommand(intent, flags, startId);
    }    

}
