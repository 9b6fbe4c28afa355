/*
 * Downloads articles, and optionally their images, for offline reading on a background thread, and
 * shows its progress in a notification. startOffline starts a thread that runs offlineProcess.
 * That method gathers article ids from the offline info and, when the network is up, from the
 * user's own and liked articles. It then fetches the bodies in batches and, unless a setting turns
 * them off, downloads the images. The isCancelled and isProcessing flags are shared between the
 * worker thread and the callers of startOffline and stopOffline. Notification id 1 is the ongoing
 * one, 2 the finished one and 3 the cancelled one.
 */
package com.dormevio.android.zhiyue.sport.data;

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

import com.dormevio.android.zhiyue.sport.GlobalSettings;
import com.dormevio.android.zhiyue.sport.Main;
import com.dormevio.android.zhiyue.sport.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class ZhiYueOfflineService extends Service {
   
    /**
     * One RemoteViews is shared by the ongoing, finished and cancelled notifications, so text set
     * for one remains visible in the next.
     */
    private RemoteViews contentView;
    private Notification notification,notificationDone;
    private NotificationManager mNotificationManager;
    /**
     * contentIntentDone is built in onCreate and opens Main when a finished or cancelled
     * notification is tapped; contentIntent is rebuilt on each run.
     */
    private PendingIntent  contentIntent,contentIntentDone;
    /**
     * Written by stopOffline on the caller's thread and polled by the worker between steps;
     * startOffline resets it.
     */
    private boolean isCancelled = false;
    /**
     * Set when the worker begins and cleared by cancelTask or at the end of a run that was not
     * cancelled; startOffline refuses to start while it is true.
     */
    private boolean isProcessing = false;
    private Thread offlineTask;
    private String TAG = "ZhiYueOfflineService";
   
    /**
     * Runs on the worker thread only. Every exit goes through the finally block, which posts the
     * finished notification unless the run was cancelled.
     */
    private void offlineProcess() {
    	
    	Log.d(TAG, "ZhiYueOfflineService offlineProcess started.");
    	
       isProcessing = true;
       
       int icon = android.R.drawable.stat_sys_download;
       CharSequence text = null;
       long when = System.currentTimeMillis();
       notification = new Notification(icon, text, when);
       notification.flags=Notification.FLAG_ONGOING_EVENT;
       
       contentView = new RemoteViews(this.getPackageName(),R.layout.zhiyue_offline_notify_layout);
       contentView.setImageViewResource(R.id.zhiyue_offline_app_icon, R.drawable.app_icon);
       contentView.setTextViewText(R.id.zhiyue_offline_status_text, getString(R.string.OfflineContent));
       contentView.setTextViewText(R.id.zhiyue_offline_status_percent_text, "0%");
       contentView.setProgressBar(R.id.zhiyue_offline_progress_bar, 100, 0, false);        
       
       notification.contentView = contentView;
        
       Intent notificationIntent = null;
       try {
		notificationIntent = new Intent(this,Class.forName(getString(R.string.offline_service_monitor_class_name)));
       } catch (ClassNotFoundException e1) {
		e1.printStackTrace();
       }
       // Tapping the ongoing notification starts the service whose class name is read from a
       // string resource, not an activity.
       contentIntent = PendingIntent.getService(this, 0,notificationIntent, 0);
       notification.contentIntent = contentIntent;
        
       String ns = Context.NOTIFICATION_SERVICE;
       mNotificationManager = (NotificationManager)getSystemService(ns);
       mNotificationManager.notify(1, notification);
        
       try{ 
    	    ArrayList<String> allImageIds = new ArrayList<String>();  
    	   
            ZhiYueAPI api = new ZhiYueAPI(this);
            
            if (isCancelled)
            {
                cancelTask();
                return;
            }   
                     
            VoOfflineInfo offInfo = api.getOfflineInfo();
                        
            ArrayList<VoRecentArticle> recentArticles = null;
            ArrayList<VoArticleDetail> myLikedArticles = null;
            if (api.isNetworkable()) {
                	recentArticles = api.getMyArticles("");
                	myLikedArticles = api.getArticlesILiked("");
            }
            if (isCancelled)
            {
                cancelTask();
                return;
            }         	
            // offcount is the denominator for body progress: the unique offline count plus the raw
            // sizes of both lists, so it counts an id that appears in several sources more than
            // once.
            int offcount = offInfo.getArticleUniqueCount();
            
         	if (recentArticles!=null && recentArticles.size()>0)
             {
         		offcount += recentArticles.size();
             }
         	if (myLikedArticles!=null && myLikedArticles.size()>0)
            {
         		offcount += myLikedArticles.size();
            }
        	
        	// With nothing to fetch, this return still reaches the finally block, which posts the
        	// finished notification and clears isProcessing.
        	if (offcount == 0) 
        	{
        		return;
        	}
        	int offline_article_count = 0;
        	int last_notify_percent = 0;
        	
            if (isCancelled)
            {
                cancelTask();
                return;
            }             
        	
        	// Merging into one set means an article that appears in more than one source is
        	// fetched once.
        	HashSet<String> offline_articleId_set = offInfo.getArticleIds();
			
			// Either list is null when offline or when its call failed; the other ids are still
			// fetched.
			if (recentArticles != null)
			for (int i=0;i<recentArticles.size();i++) {
				VoRecentArticle recentArticle = recentArticles.get(i);
				offline_articleId_set.add(recentArticle.getId());
			}
			if (myLikedArticles != null)
			for (int i=0;i<myLikedArticles.size();i++) {
				VoArticleDetail likedArticle = myLikedArticles.get(i);
				offline_articleId_set.add(likedArticle.getId());
			}     
			
			String [] offline_articleId_array = new String[offline_articleId_set.size()];
			
			offline_articleId_set.toArray(offline_articleId_array);
			
			// Fetch article bodies in batches of 30 ids
			for (int i = 0;;i++) {
                if (isCancelled)
                {
                    cancelTask();
                    return;
                }
				
				String articleIdsString = "";
				for (int k=i*30;k<i*30+30;k++)
				{
					if (k<offline_articleId_array.length)
						articleIdsString+=offline_articleId_array[k]+",";
					else 
					{
						// These settings show on the next notify. For a partial last batch that is
						// the notify just below; for an exact multiple of 30 it is the finished
						// notification.
						contentView.setTextViewText(R.id.zhiyue_offline_status_percent_text, "100%");
				        contentView.setProgressBar(R.id.zhiyue_offline_progress_bar, 100, 100, false); 
						break;
					}
				}
				if (articleIdsString.equals(""))
					break;
 	        	// split drops the trailing empty entry after the final comma, so this adds exactly
 	        	// the number of ids in the batch.
 	        	offline_article_count += articleIdsString.split("[,]").length;
 	        	
 	        	ArrayList<String> articleImageIds = api.getOfflineArticlesBody(articleIdsString);	
 	        	// Image ids from every batch are collected here for the second phase.
 	        	allImageIds.addAll(articleImageIds);
                
                contentView.setTextViewText(R.id.zhiyue_offline_status_text, getString(R.string.OfflineContent));
                // The body phase fills only the first 5 percent. With offcount 100, after 30
                // articles this gives 30*100/100/20 = 1%.
                contentView.setTextViewText(R.id.zhiyue_offline_status_percent_text, String.valueOf(offline_article_count*100/offcount/20) + "%");
                contentView.setProgressBar(R.id.zhiyue_offline_progress_bar, 100, offline_article_count*100/offcount/20, false);        
                mNotificationManager.notify(1, notification);
 	        }
        	
        	GlobalSettings gs = new GlobalSettings(this);
        	
        	// Images are downloaded unless the setting returns "0"; otherwise the run ends after
        	// the bodies.
        	if (!gs.getOfflineContainPic().equals("0"))
        	{
        		int offline_image_count = 0;
        		int curPercent = 0;
        		for (Iterator imageIt = allImageIds.iterator(); imageIt.hasNext(); ) {
        	        
               	   String articleImageId = (String) imageIt.next();
                
                   if (isCancelled)
                   {
                	 cancelTask();
                	 // break rather than return, so the code still reaches finally, where
                	 // isCancelled keeps the finished notification from being posted.
                	 break;
                   }
               
                   api.downloadBitmap(ZhiYueAPI.generateImageUrl(articleImageId, "2"));
                   offline_image_count++;
                   
                   // The image phase maps onto 5 to 100 percent. With 10 images, the 5th gives 5 +
                   // 500*19/20/10 = 52 and the 10th gives 100.
                   curPercent = 5 + (offline_image_count)*100*19/20/allImageIds.size();
                   
                   // The notification is posted only when the whole-number percent rises, not once
                   // per image.
                   if (curPercent>last_notify_percent)
                   {
                       last_notify_percent = curPercent;
                       	
                        contentView.setTextViewText(R.id.zhiyue_offline_status_text, getString(R.string.OfflineContent));
                        contentView.setTextViewText(R.id.zhiyue_offline_status_percent_text, String.valueOf(curPercent) + "%");
                        contentView.setProgressBar(R.id.zhiyue_offline_progress_bar, 100, curPercent, false);        
                        mNotificationManager.notify(1, notification);
                   }
               }  
        	}         
                       
        }catch (Exception e) {
        	// A failed download, or one cut short by stopOffline's interrupt, ends as cancelled
        	// rather than finished, and a later run can start.
        	Log.w(TAG, "ZhiYueOfflineService task failed.", e);
        	isCancelled = true;
        	cancelTask();
        	return;
        }finally{
               // finally also runs after the early returns inside try, so this guard decides
               // between the finished notification and the cancellation that was already posted.
               if (!isCancelled)
               {
	               try{
	                    mNotificationManager.cancel(1); 
	               }catch (Exception e)
	               {}
	
	               icon = android.R.drawable.stat_sys_download_done;
	               when = System.currentTimeMillis();
	               // The finished notification gets its own id 2 and auto-cancels on tap,
	               // replacing the ongoing id 1 that was cancelled just above.
	               notificationDone = new Notification(icon, getString(R.string.Offline_status_finish), when);
	               notificationDone.contentView = contentView;
	               notificationDone.contentIntent = contentIntentDone;
	
	               contentView.setTextViewText(R.id.zhiyue_offline_status_text, getString(R.string.Offline_status_finish));
	               contentView.setTextViewText(R.id.zhiyue_offline_click_text, "");
	               notificationDone.flags=Notification.FLAG_AUTO_CANCEL;
	               
	               mNotificationManager.notify(2, notificationDone);
	               
	               // isProcessing is cleared only on the non-cancelled path here, or in
	               // cancelTask.
	               isProcessing = false;
	               
	               Log.d(TAG, "ZhiYueOfflineService task finished.");
               }
        }
   }
    
   /**
    * Swaps the ongoing notification for a cancelled one with id 3 and clears isProcessing so a
    * later startOffline can run. It needs contentView and mNotificationManager, which
    * offlineProcess has already set up.
    */
   private void cancelTask() {
	   
	   try{
           mNotificationManager.cancel(1); 
       }catch (Exception e0)
       {}
       
       long when = System.currentTimeMillis();
       
       int icon = android.R.drawable.stat_sys_download_done;
       Notification notificationCancel = new Notification(icon, null, when);
       notificationCancel.flags=Notification.FLAG_AUTO_CANCEL;   
       
       contentView.setTextViewText(R.id.zhiyue_offline_click_text, getString(R.string.Offline_status_cancelled));
       notificationCancel.contentView = contentView;
       notificationCancel.contentIntent = contentIntentDone;

       mNotificationManager.notify(3, notificationCancel);
       
       isProcessing = false;
       
       Log.d(TAG, "ZhiYueOfflineService task canceled.");
   }
   
   public void startOffline() {
	   // isProcessing is only set once the new thread runs, so this check stops a second thread
	   // only after the first has begun.
	   if (isProcessing) return;
	
	   isCancelled = false;

	   offlineTask = new Thread(new Runnable() {
		            @Override
		            public void run() {
		                 offlineProcess();
		            }
	           }
	   );
	
	   offlineTask.start();
   }  
   
   public boolean isProcessing() {
	   return isProcessing;
   }
   
   /**
    * Safe to call with no run in progress: the toast appears only if a run is active, but the flag
    * is still set and any thread left from an earlier run is interrupted.
    */
   public void stopOffline() {
	   try{
           mNotificationManager.cancel(1); 
       }catch (Exception e0)
       {}
       if (isProcessing)
	       Toast.makeText(this, R.string.offline_stopping, Toast.LENGTH_SHORT).show();
       
       isCancelled = true;
       if (offlineTask!=null)
       {
    	   try{
    	   // The interrupt lets a blocking download end early; the worker then ends through its
    	   // catch block, or through a cancelled check.
    	   offlineTask.interrupt();
    	   }catch (Exception e){}
       }          
   }   

   /**
    * Binder giving clients in the same process direct access to the service.
    */
   public class LocalBinder extends Binder {
       public ZhiYueOfflineService getService() {
           return ZhiYueOfflineService.this;
       }
   }   
   
   /**
    * A single binder instance is returned to every client, and getService gives back this same
    * service object.
    */
   private final IBinder mBinder = new LocalBinder();	
	   
   @Override
   public void onDestroy() {
	   // Only the reference is dropped; a worker that is still running is not interrupted here.
	   offlineTask=null;
	   Log.d(TAG, "ZhiYueOfflineService onDestroy. set offline thread to null");
	   super.onDestroy();
   }
   
   @Override
   public IBinder onBind(Intent arg0) {
	   return mBinder;
   }
   
   
   @Override
   public void onCreate() {
     // This intent opens Main and serves both the finished and the cancelled notifications.
     Intent notificationDoneIntent = new Intent(this,Main.class);
     contentIntentDone = PendingIntent.getActivity(this, 0,
     notificationDoneIntent, 0);	
     try{
         // Removes an ongoing notification that a previous instance of the service may have left
         // behind.
         mNotificationManager.cancel(1); 
     }catch (Exception e0)
     {}

     Log.d(TAG, "ZhiYueOfflineService onCreate.");
  
	 super.onCreate();
   }
   
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {

       Log.d(TAG, "ZhiYueOfflineService onStartCommand. "); 
     
	   // Only logs. The work starts through the binder's startOffline, not through the start
	   // intent.
	   return super.onStartCommand(intent, flags, startId);
   }
   
   
    
}
