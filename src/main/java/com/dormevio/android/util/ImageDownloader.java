/*
 * Loads remote images into ImageViews or listener callbacks, backed by a JPEG file cache on
 * external storage whose file names are cut from the URL. Each entry point rejects URLs shorter
 * than 40 characters and tries getBitmapFromCache. On a miss it runs one of three AsyncTasks, each
 * of which fetches over HTTP through downloadBitmap and caches the result. For views, string tags
 * on the ImageView give target size and corner rounding, applied once the bitmap is ready. A
 * DownloadedDrawable placed in the view links it to its pending task, so a newer request for
 * another URL cancels the older one.
 */
package com.dormevio.android.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Debug;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.dormevio.android.zhiyue.sport.R;
import com.dormevio.android.zhiyue.sport.data.ZhiYueAPI;
import com.dormevio.sns.http.HttpUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;

public class ImageDownloader {
    private static final String LOG_TAG = "ImageDownloader";
    private Context mContext;
    /**
     * Picks the box height in setImageScaleToFitTopCenter: 240 dp when true, 440 dp otherwise;
     * only the two-argument constructor can set it.
     */
    private boolean isArticle=false;
    /**
     * Shared screen metrics read by setImageScaleToFitTopCenter without a null check, so it must
     * be assigned before any image is shown without size tags.
     */
    public static DisplayMetrics metrics;
    
    public ImageDownloader(Context context, boolean _isArticle){
    	mContext = context;
    	isArticle = _isArticle;   	
    }
    
    public ImageDownloader(Context context){
        mContext = context;
    }
    

    /**
     * Shows a cached bitmap in imageView at once, or starts a background download that fills the
     * view later. URLs that are null or shorter than 40 characters count as having no image: the
     * view is only made visible.
     */
    public void download(String url, ImageView imageView) {   	
        if((null == url)||(url.length()<40)||(null == imageView)) {
            if (null != imageView) {
                imageView.setVisibility(View.VISIBLE);
            }
            return;
        }
        
    	Bitmap bitmap = getBitmapFromCache(url);
        // A cached bitmap narrower than 10 pixels counts as a miss and is fetched again.
        if (null == bitmap || bitmap.getWidth() < 10) {
            forceDownload(url, imageView);
        } else {
        	
        	// Cancels any pending download of a different URL for this view, so an older, slower
        	// task cannot overwrite the cached image set below.
        	cancelPotentialDownload(url, imageView);
          
            String imageHeightString = (String)imageView.getTag(R.id.tag_image_height);
            String imageWidthString = (String)imageView.getTag(R.id.tag_image_width);
            String cornerTagString = (String)imageView.getTag(R.id.tag_need_corner_bitmap);
            // Both size tags must be present and hold integer strings, or parseInt throws; here
            // scaling runs before rounding, the reverse of the order in BitmapDownloaderTask.
            if((null != imageHeightString)&&(null !=imageWidthString)){
                int imageHeightValue = Integer.parseInt(imageHeightString);
                int imageWidthValue = Integer.parseInt(imageWidthString);                    
                bitmap = setImageScaled(bitmap, imageWidthValue, imageHeightValue);
                
                if ((cornerTagString != null) && cornerTagString.equals(mContext.getString(R.string.cornered))) {
                    bitmap = getRoundedCornerBitmap(bitmap);
                }
                
                imageView.setImageBitmap(bitmap);
         
            }
            else {  
                if ((cornerTagString != null) && cornerTagString.equals(mContext.getString(R.string.cornered))) {
                    bitmap = getRoundedCornerBitmap(bitmap);
                }
                imageView.setImageBitmap(bitmap);
                // Without size tags the bitmap keeps its full size and the view gets a
                // top-aligned, horizontally centred matrix instead.
                setImageScaleToFitTopCenter(imageView);
                
            }
                
            logHeap();
            // Marks the view as holding a real bitmap rather than a placeholder.
            imageView.setTag(R.id.tag_image_is_bitmap, "bitmapFilled"); 
            imageView.setVisibility(View.VISIBLE);
        }
    } 
    
    /**
     * Loads url for imageView on a background task with no placeholder and no cancellation; the
     * view is filled only if its tag_favrecent_imageurl tag still equals url when loading ends.
     * Null or short URLs report a null bitmap to the listener at once.
     */
    public void downloadWithoutCheck(String url, ImageView imageView, OnImageDownloadCompleteListener listener) {   	
        if(null == url ||url.length()<40) {
        	if (listener != null) {
        		listener.onImageDownloadCompleted(url, null);
        	}
        	return;
        }
        
        
        BitmapDownloaderTaskWithoutCheck _task = new BitmapDownloaderTaskWithoutCheck(imageView, listener);
        _task.execute(url);       
    } 
    
    /**
     * Delivers the bitmap to listener only, synchronously from cache or after a background
     * download. listener must be non-null, since every path calls it without a check.
     */
    public void download(String url, OnImageDownloadCompleteListener listener) {
        if((null == url)||(url.length()<40)) {
            listener.onImageDownloadCompleted(url, null);
            return;
        }
        Bitmap bitmap = getBitmapFromCache(url);
        if (null == bitmap || bitmap.getWidth() < 10) {
            BitmapDownloaderTaskWithoutImage _task = new BitmapDownloaderTaskWithoutImage(listener);
            _task.execute(url);
        } else {          
            logHeap();
            listener.onImageDownloadCompleted(url, bitmap);
        }
    }
    
    private void forceDownload(String url, ImageView imageView) {
        if (url == null) {
            return;
        }
 
        // Starts a new task only if the view has no pending task for the same URL; the transparent
        // DownloadedDrawable is set before execute, so the view points at its task for the whole
        // run.
        if (cancelPotentialDownload(url, imageView)) {
            BitmapDownloaderTask task = new BitmapDownloaderTask(imageView);
            DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
            imageView.setImageDrawable(downloadedDrawable);
            task.execute(url);
        } 
    }
    
    /**
     * Fetches url synchronously on the calling thread and writes it to the disk cache, so it must
     * run off the UI thread. The bitmap is recycled once stored, leaving only the file; true means
     * the download and decode succeeded, not that the file was written.
     */
    public boolean justDownloadBitmap(String url) {
    	Bitmap bitmap = downloadBitmap(url);
    	if (null != bitmap) {
        	addBitmapToCache(url, bitmap);
        	bitmap.recycle();
        	System.gc();
        	logHeap();
        	return true;
        } 
    	return false;
    }
    

    /**
     * Returns true when a new download may start: the view has no pending task, or its task
     * targeted another URL and was cancelled. A task's url is only set once doInBackground runs,
     * so a task that has not started yet is cancelled here even for the same URL.
     */
    private static boolean cancelPotentialDownload(String url, ImageView imageView) {
        BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);

        if (bitmapDownloaderTask != null) {
            String bitmapUrl = bitmapDownloaderTask.url;
            if ((bitmapUrl == null) || (!bitmapUrl.equals(url))) {
                bitmapDownloaderTask.cancel(true);
            } else {
                // The same URL is already being downloaded.
                return false;
            }
        }
        return true;
    }


    /**
     * Finds the task linked to a view through its DownloadedDrawable; returns null for a null view
     * or any other drawable, including a finished image.
     */
    private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof DownloadedDrawable) {
                DownloadedDrawable downloadedDrawable = (DownloadedDrawable)drawable;
                return downloadedDrawable.getBitmapDownloaderTask();
            }
        }
        return null;
    }
    
    /**
     * Fetches and decodes url over HTTP with a fresh client per call, sending the user-agent plus
     * device and app headers. Returns null when the network check fails, the status is not 200,
     * the body is empty or undecodable, or any exception occurs; the connection manager is shut
     * down on every path after the request.
     */
    Bitmap downloadBitmap(String url) {
    	 Bitmap bitmap = null;	
    	 ZhiYueAPI api = new ZhiYueAPI(mContext);
    	 if(!api.isNetworkable())
    		 return null;
    	 
         final HttpClient client = new DefaultHttpClient();
         client.getParams().setParameter(CoreProtocolPNames.USER_AGENT, HttpUtils.userAgentString);        
         final HttpGet getRequest = new HttpGet(url);
         getRequest.setHeader("device", ZhiYueAPI.did);
         getRequest.setHeader("app", ZhiYueAPI.aid);
        

         try {
             HttpResponse response = client.execute(getRequest);
             final int statusCode = response.getStatusLine().getStatusCode();
             if (statusCode != HttpStatus.SC_OK) { 
                 return null;
             }
            
             
             final HttpEntity entity = response.getEntity();
             if (entity != null) {
                 InputStream inputStream = null;
                 try {
                     inputStream = entity.getContent();                   
                     // Decodes straight from the response stream at full size, with no sampling.
                     bitmap = BitmapFactory.decodeStream(new FlushedInputStream(inputStream));
                     
                 } finally {
                	 if (inputStream != null) {
                		 inputStream.close();
                	 }  
                	 entity.consumeContent();
                 }
             }
         } catch (IOException e) {
            // Aborts the request to release its connection; the error is swallowed and null is
            // returned.
            getRequest.abort();
        } catch (IllegalStateException e) {
            getRequest.abort();
        } 
        catch (Exception e) {
            getRequest.abort();
        } finally {
            client.getConnectionManager().shutdown();
        }
         
        return bitmap;
    }
    
    /**
     * Download task tied to one ImageView through a weak reference, so a discarded view is not
     * kept in memory while the request runs.
     */
    class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference<ImageView> imageViewReference;
        private String url;

        public BitmapDownloaderTask(ImageView imageView) {
            imageViewReference = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            url = params[0];
            return downloadBitmap(url);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
        	// A cancelled task neither caches nor touches the view.
        	if (isCancelled()) {
        		return;
        	}
        	
        	if (null != bitmap) {
        		// The result is cached even if the view has moved on, so a later request for this
        		// URL hits the cache.
        		addBitmapToCache(url, bitmap);
        	}
        	
            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                // If the view was collected, get() returns null, getBitmapDownloaderTask returns
                // null and the identity check below fails, so nothing is drawn.
                BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
               
                // Change bitmap only if this process is still associated with it
                if (this == bitmapDownloaderTask) {
                	  
                	String imageHeightString = (String)imageView.getTag(R.id.tag_image_height);
                    String imageWidthString = (String)imageView.getTag(R.id.tag_image_width);
                    String cornerTagString = (String)imageView.getTag(R.id.tag_need_corner_bitmap);	
                    if (bitmap != null) {
                    	// Rounding runs before scaling in this path.
                    	if ((cornerTagString != null) && cornerTagString.equals(mContext.getString(R.string.cornered))) {
                    		bitmap = getRoundedCornerBitmap(bitmap);                 		
                        }
                    	if((null != imageHeightString)&&(null !=imageWidthString)){
                    		int imageHeightValue = Integer.parseInt(imageHeightString);
                    		int imageWidthValue = Integer.parseInt(imageWidthString);	
                    		bitmap = setImageScaled(bitmap, imageWidthValue, imageHeightValue);                 
                    		imageView.setImageBitmap(bitmap);
                        }
                    	else{
                    		imageView.setImageBitmap(bitmap);
                    		setImageScaleToFitTopCenter(imageView);
                    	}
                                    	
                    	imageView.setTag(R.id.tag_image_is_bitmap, "bitmapFilled");                        
                    	imageView.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
    }    
    
    
    /**
     * Task that reads the cache and downloads on the background thread, fills the view only if it
     * still expects the URL, and always reports to the listener.
     */
    class BitmapDownloaderTaskWithoutCheck extends AsyncTask<String, Void, Bitmap> {
        private String url;
        private OnImageDownloadCompleteListener listener;
        private ImageView imageView;

        public BitmapDownloaderTaskWithoutCheck(ImageView view, OnImageDownloadCompleteListener listener) {
            this.imageView = view;
            this.listener = listener;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            url = params[0];
            
            // Both the cache read and the cache write happen on the background thread in this
            // task.
            Bitmap bitmap = getBitmapFromCache(url);
            if(bitmap == null || bitmap.getWidth() < 10) {
                bitmap = downloadBitmap(url);
                if (null != bitmap) {
                    addBitmapToCache(url, bitmap);
                }
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                // A cancelled result is treated as no bitmap, so the listener is still called,
                // with null.
                bitmap = null;
            }
            
            logHeap();
            
            if (null != bitmap) {
                // only fill the view if it still expects this url
                if(url.equals(imageView.getTag(R.id.tag_favrecent_imageurl))){  
                    String imageHeightString = (String)imageView.getTag(R.id.tag_image_height);
                    String imageWidthString = (String)imageView.getTag(R.id.tag_image_width);
                   
                    if((null != imageHeightString)&&(null !=imageWidthString)){
                        int imageHeightValue = Integer.parseInt(imageHeightString);
                        int imageWidthValue = Integer.parseInt(imageWidthString);
                                          
                        // Scaling runs before rounding; without size tags the bitmap is shown
                        // unscaled and unrounded.
                        bitmap = setImageScaled(bitmap, imageWidthValue, imageHeightValue);
                        String cornerTagString = (String)imageView.getTag(R.id.tag_need_corner_bitmap);
                        if ((cornerTagString != null) && cornerTagString.equals(mContext.getString(R.string.cornered))) {
                            bitmap = getRoundedCornerBitmap(bitmap);
                        }
                        imageView.setImageBitmap(bitmap);
                 
                    }
                    imageView.setImageBitmap(bitmap);
                    imageView.setTag(R.id.tag_image_is_bitmap, "bitmapFilled");
                } else {
                    bitmap.recycle();
                    bitmap = null;
                }
            }
            
            // The listener gets the bitmap that was shown, or null after failure, cancellation or
            // a URL mismatch.
            if(this.listener != null)
                this.listener.onImageDownloadCompleted(url, bitmap);
        }
    }
    
    /**
     * Task with no view: it always downloads without reading the cache first and hands the result
     * to the listener, which must be non-null.
     */
    class BitmapDownloaderTaskWithoutImage extends AsyncTask<String, Void, Bitmap> {
        private String url;
        private OnImageDownloadCompleteListener listener;

        public BitmapDownloaderTaskWithoutImage(OnImageDownloadCompleteListener listener) {
            this.listener = listener;
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            url = params[0];
            return downloadBitmap(url);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (isCancelled()) {
                bitmap = null;
            }
            
            if (null != bitmap) {
                // Here the cache file is written in onPostExecute, on the UI thread.
                addBitmapToCache(url, bitmap);
            }
            
            listener.onImageDownloadCompleted(url, bitmap);
        }
    }
    
    /**
     * Transparent placeholder set into a view while its download runs; it holds the task weakly,
     * so the view can be mapped back to its pending task without keeping that task alive.
     */
    static class DownloadedDrawable extends ColorDrawable {
        private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

        public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask) {
            super(Color.TRANSPARENT);
            bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
        }

        public BitmapDownloaderTask getBitmapDownloaderTask() {
            return bitmapDownloaderTaskReference.get();
        }
    }

    /**
     * Writes bitmap as a JPEG at quality 100 into the image folder on external storage, only if no
     * file of that name exists, so the first stored copy for a URL is kept. Errors are printed and
     * otherwise ignored.
     */
    private void addBitmapToCache(String url, Bitmap bitmap) {
        if(null == bitmap || null == url||url.length()<40) {
            return;
        }
        
        // The name is characters 25 up to length-2 of the URL, then _ and the last character; the
        // character at length-2 is left out. For a 40-character URL that is characters 25 to 37,
        // then _, then character 39.
        String name = url.substring(25, url.length()-2);
        String imageSize = url.substring(url.length()-1);
        
        OutputStream output = null;
        File filePath = new File(Environment.getExternalStorageDirectory(), mContext.getString(R.string.imageFolder));
        if(!filePath.exists()){
            filePath.mkdirs();
        }
        File file = new File(filePath, name + "_"+imageSize);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
            }
            try {
                output = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, output);
                output.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
     
    }
    
    /**
     * Decodes the cached file named by the same rule as addBitmapToCache; returns null for a short
     * URL, a missing file, a failed decode or an OutOfMemoryError, and callers then treat it as a
     * miss.
     */
    private Bitmap getBitmapFromCache(String url) {
    	Bitmap bitmap = null; 
    	if(null != url&&url.length()>=40){
	        String name = url.substring(25, url.length()-2);
	        String imageSize = url.substring(url.length()-1);
	        File filePath = new File(Environment.getExternalStorageDirectory(), mContext.getString(R.string.imageFolder));
	        File file = new File(filePath, name + "_"+imageSize);
	        if(file.exists()){
	        	try {
	            	bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
	        	} catch (OutOfMemoryError ome) {
	        	}
	        }
    	}
    	
    	return bitmap;
    }
    

    /**
     * Sets a matrix that scales the view's drawable uniformly to fit a box 310/320 of the screen
     * width wide and 240 or 440 dp high, centred horizontally and aligned to the top, then hides
     * the sibling progress bar.
     */
    private void setImageScaleToFitTopCenter(ImageView imageView){
        Drawable theDrawable = imageView.getDrawable();
        if(theDrawable != null){
            float drawableHeight  = theDrawable.getIntrinsicHeight();  
            float drawableWidth = theDrawable.getIntrinsicWidth(); 
          
            
             // destination width
            float destWidth   = (float)(metrics.widthPixels*310/320);

            // destination Height
            float destHeight = 0.0f;
            if(isArticle){
                destHeight = metrics.density*240.0f;
            }
            else{
                destHeight = metrics.density*440.0f;
            }

            float scaleW = destWidth / drawableWidth;
            float scaleH = destHeight / drawableHeight;
            // The smaller factor keeps the whole drawable inside the box. Example: a 300x600
            // drawable, width 465 and article height 1.5*240 = 360 give scaleW 1.55 and scaleH
            // 0.6, so scale 0.6.
            float scale = Math.min(scaleW, scaleH);

            Matrix scaleMatrix = new Matrix();
            float[] scaleArray = new float[9];
            scaleArray[0] = scale;
            scaleArray[1] = 0;
            // Horizontal offset that centres the scaled width: in the example, (465 - 300*0.6) / 2
            // = 142.5. The vertical offset stays 0, which keeps the image at the top.
            scaleArray[2] = (destWidth - drawableWidth * scale) / 2;
            scaleArray[3] = 0;
            scaleArray[4] = scale;
            scaleArray[5] = 0;
            scaleArray[6] = 0;
            scaleArray[7] = 0;
            scaleArray[8] = 1;
            scaleMatrix.setValues(scaleArray);

            imageView.setImageMatrix(scaleMatrix);
            
            setImageWaitHide(imageView);
        }
    }
   
    /**
     * Scales map down uniformly by the larger of the two factors, so the result covers the target
     * rather than fitting inside it; if that factor exceeds 1 the original is returned. Example:
     * 800x600 into 200x100 gives factors 0.25 and 0.167, scale 0.25, result 200x150. When a new
     * bitmap is made the input is recycled, so callers must use only the return value.
     */
    private Bitmap setImageScaled(Bitmap map, int targetWidth, int targetHeight){
        

        int imageHeight = map.getHeight();
        int imageWidth = map.getWidth();

        float wScale = (float)targetWidth / imageWidth;
        float hScale = (float)targetHeight / imageHeight;
        float scale = wScale;
        if(hScale > wScale)
                scale = hScale;
        
        if(scale > 1.0f){
            return map;
        }
        else{
        
            Matrix matrix = new Matrix();
            matrix.postScale(scale, scale);

            // recreate the new Bitmap
             Bitmap resizedBitmap = Bitmap.createBitmap(map, 0, 0,
                 imageWidth, imageHeight, matrix, true);
            map.recycle();
            return resizedBitmap;
        }
        
    }    
    
    /**
     * Returns a copy of bitmap with corners rounded by a radius of one tenth of its width, and
     * recycles the input. A grey rounded rectangle is drawn first, then SRC_IN draws the bitmap
     * only where that shape is opaque, so the corners stay transparent.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        // ARGB_4444 keeps the transparent corners but stores each channel in 4 bits.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
                .getHeight(), Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
        final RectF rectF = new RectF(rect);
        // Integer division happens before the float conversion: a width of 205 gives a radius of
        // 20.
        final float roundPx = bitmap.getWidth()/10;

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        
        bitmap.recycle();
        
        return output;
    }
    
    /**
     * Hides the ProgressBar expected as the first child of the view's FrameLayout parent; any
     * other layout throws inside the try, and the view tree is left unchanged.
     */
    private void setImageWaitHide(ImageView view){
        ProgressBar progressBar = null;
        try{
            progressBar= (ProgressBar)((FrameLayout)view.getParent()).getChildAt(0);
        }
            catch (Exception e){
            
        }
        if(progressBar != null)
            progressBar.setVisibility(View.INVISIBLE);                            
    }

    /**
     * Interface definition for a callback to be invoked when image is downloaded.
     */
    public interface OnImageDownloadCompleteListener {
        /**
         * Called when a image download has finished.
         *
         * @param url The image url.
         * @param bitmap The downloaded bitmap, or null if none is available.
         */
        public void onImageDownloadCompleted(String url, Bitmap bitmap);
    }
    
    /**
     * Logs native and Java heap use in megabytes at debug level; 1048576 is the number of bytes in
     * one megabyte.
     */
    public static void logHeap() {
    	Double allocated = new Double(Debug.getNativeHeapAllocatedSize())/new Double(1048576);
    	Double available = new Double(Debug.getNativeHeapSize())/1048576.0;
    	Double free = new Double(Debug.getNativeHeapFreeSize())/1048576.0;
    	DecimalFormat df = new DecimalFormat();
    	df.setMaximumFractionDigits(2);
    	df.setMinimumFractionDigits(2);
    	
    	Log.d("debug:", "debug. =================================");
    	Log.d("debug:", "debug.heap native: allocated " + df.format(allocated) + "MB of " + df.format(available) + "MB (" + df.format(free) + "MB free)");
    	// Each Runtime value is divided as a long before boxing, so these figures are whole
    	// megabytes even though two decimals are printed.
    	Log.d("debug:", "debug.memory: allocated: " + df.format(new Double(Runtime.getRuntime().totalMemory()/1048576)) + "MB of " + df.format(new Double(Runtime.getRuntime().maxMemory()/1048576)) + "MB (" + df.format(new Double(Runtime.getRuntime().freeMemory()/1048576)) +"MB free)");
    }
}
