/*
 * Gallery that changes fling and drag behaviour at the ends of its list. A fling ignores velocity
 * and sends one directional key event; at the first or last item it also plays a short bounce and
 * uses the listeners' flags to decide when to fire slidetoLeft or slidetoRight. With a left
 * listener set and the first item selected, a rightward drag widens paddings inside the first
 * child and grows a pull bar, and releasing past a threshold calls slidetoLeft. The drag fields
 * carry state across moves and are reset when the finger lifts.
 */
package com.dormevio.android.util;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;

import com.dormevio.android.zhiyue.sport.R;

public class GalleryFlingOne extends Gallery {

	GallerySlidetoLeftListener listener;
	GallerySlidetoRightListener rlistener;
	
	/**
	 * lastX is the previous touch x, where 0 means no drag is tracked yet; pullDistance is the
	 * total rightward drag, never below 0.
	 */
	float lastX=0;
	float pullDistance=0;
	/**
	 * Set once the pull passes three bar widths and cleared when dragging back below that; read on
	 * release to decide whether to call slidetoLeft.
	 */
	boolean refresh=false;
	int paddingleft;
	/**
	 * Pull bar added to the first child once the pull exceeds one bar width; null while not shown.
	 */
	ImageView bar;
	
	public GalleryFlingOne(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public GalleryFlingOne(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GalleryFlingOne(Context context) {
		super(context);
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		int kEvent;
		if (e2.getX() > e1.getX()) { // Fling left
			// The finger moved right. Clearing the right listener's flag means the next fling at
			// the last item only bounces.
			if(rlistener!=null){
				rlistener.setLast(false);
			}
			kEvent = KeyEvent.KEYCODE_DPAD_LEFT;
			try{ 
			// At the first item a 100-pixel bounce plays only when there is no left listener or
			// its flag is false. The flag is then set, so repeated flings there bounce once until
			// a leftward fling clears it.
			if(getCount() > 1 && getSelectedItemPosition()==0){
				ImageView image = (ImageView)((ViewGroup)getChildAt(0)).getChildAt(1);
				
				Animation a = new TranslateAnimation(0, 100, 0, 0);
				a.setDuration(200);
				a.setInterpolator(AnimationUtils.loadInterpolator(getContext(),
			               android.R.anim.decelerate_interpolator));
				if(listener==null || listener.getFirst()==false){
					// On the four listed screen sizes the whole first child is animated; elsewhere
					// only its second child image is.
					if(ImageDownloader.metrics.widthPixels==320 && ImageDownloader.metrics.heightPixels==480
							|| ImageDownloader.metrics.widthPixels==480 && ImageDownloader.metrics.heightPixels==800
							|| ImageDownloader.metrics.widthPixels==480 && ImageDownloader.metrics.heightPixels==854
							|| (ImageDownloader.metrics.widthPixels == 540 && ImageDownloader.metrics.heightPixels == 960)){
						((ViewGroup)getChildAt(0)).startAnimation(a);
					}else{
						image.startAnimation(a);
					}
				}
				if(listener!=null){
					listener.setFirst(true);
				}
			}
			}catch(Exception e){}
		} else { // Fling right
			// The finger moved left. Clearing the left listener's flag lets the next rightward
			// fling at the first item bounce again.
			if(listener!=null){
				listener.setFirst(false);
			}
			kEvent = KeyEvent.KEYCODE_DPAD_RIGHT;
			try{
			// At the last item the second visible child's image bounces 100 pixels left.
			// slidetoRight fires only if the flag was already set, so a second consecutive fling
			// there triggers it.
			if(getCount() > 1 && getSelectedItemPosition()==getCount()-1){
				ImageView imager = (ImageView)((ViewGroup)getChildAt(1)).getChildAt(1);

				Animation b = new TranslateAnimation(0, -100, 0, 0);
				b.setDuration(200);
				b.setInterpolator(AnimationUtils.loadInterpolator(getContext(),
			               android.R.anim.decelerate_interpolator));
				imager.startAnimation(b);
				
				if(rlistener!=null){
					if(rlistener.getLast()==true){
						rlistener.slidetoRight();
					}
				}
				if(rlistener!=null){
					rlistener.setLast(true);
				}
			}
			}catch(Exception e){}
		}
		onKeyDown(kEvent, null);
		return true;
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Drag tracking runs only while a left listener is set and the first item is selected. It
		// defers to the gallery once the first child has moved left of the edge.
		if (event.getAction()==MotionEvent.ACTION_MOVE && listener!=null && getSelectedItemPosition()==0){
			if(getChildAt(0).getLeft()<0){
				return super.onTouchEvent(event);
			}
			// The first tracked move only records the start x and the image's original left
			// padding; nothing is offset yet.
			if(lastX==0){
				paddingleft = getChildAt(0).findViewById(R.id.tab_topnews_main_image).getPaddingLeft();
				lastX = event.getX();
				return super.onTouchEvent(event);
			}
			float deltaX = event.getX()-lastX;
			lastX = event.getX();
			pullDistance=pullDistance+deltaX;
			// Clamping stops leftward drags from driving padding negative: moves of +30 then -50
			// leave 0, not -20.
			if(pullDistance<0){
				pullDistance=0;
				return super.onTouchEvent(event);
			}
			View image = getChildAt(0).findViewById(R.id.tab_topnews_main_image);
			
			image.setPadding((int) pullDistance+paddingleft, 
					image.getPaddingTop(), 
					image.getPaddingRight(), 
					image.getPaddingBottom());
			
			View progress = getChildAt(0).findViewById(R.id.tab_topnews_main_image_progress_bar);
			if(ImageDownloader.metrics.widthPixels==320 && ImageDownloader.metrics.heightPixels==480
					|| ImageDownloader.metrics.widthPixels==480 && ImageDownloader.metrics.heightPixels==800
					|| ImageDownloader.metrics.widthPixels==480 && ImageDownloader.metrics.heightPixels==854
					|| (ImageDownloader.metrics.widthPixels==540 && ImageDownloader.metrics.heightPixels==960)){
				View articleContent = getChildAt(0).findViewById(R.id.topnews_pic_bottom);
				articleContent.setPadding((int) (pullDistance), 
						articleContent.getPaddingTop(), 
						articleContent.getPaddingRight(), 
						articleContent.getPaddingBottom());
			}
			progress.setPadding((int) (pullDistance), 
					progress.getPaddingTop(), 
					progress.getPaddingRight(), 
					progress.getPaddingBottom());
			// Bar size scales with screen width. At 480 pixels wide, width is 480*65/640 = 48 and
			// height is 48*735/57 = 618 after integer division.
			int width = ImageDownloader.metrics.widthPixels*65/640;	//box's width
			int height = (width*735)/57;
			Log.d("debug:", "image height android gallery height "+height+" "+getHeight());
			// The bar stretches to the pull distance, with left padding of pull minus width
			// leaving a width-wide strip for the image. Past three widths (144 at that size) it
			// switches to the dragging image.
			if(bar!=null){
				FrameLayout.LayoutParams barLayout = new FrameLayout.LayoutParams((int)pullDistance, height);
				bar.setLayoutParams(barLayout);
				bar.setPadding((int) pullDistance-width, 0, 0, 0);
				if((int)pullDistance>(width*3)){
					bar.setImageResource(R.drawable.headline_dragging);
					refresh = true;
				}
				if(deltaX<0 && (int)pullDistance<(width*3)){
					refresh = false;
					bar.setImageResource(R.drawable.headline_drag_to_refresh);
				}
			}
			// The bar is created only once the pull exceeds one width, and the block above sizes
			// it from the next move on.
			if(pullDistance>width && bar==null){
				FrameLayout.LayoutParams barLayout = new FrameLayout.LayoutParams(width, height);
				bar = new ImageView(getContext());
				bar.setLayoutParams(barLayout);
				bar.setImageResource(R.drawable.headline_drag_to_refresh);
				((FrameLayout)getChildAt(0)).addView(bar);
			}
		}
		if(event.getAction()==MotionEvent.ACTION_UP && listener!=null && getSelectedItemPosition()==0){
			  try {
				  if(bar!=null){
					  ((FrameLayout)getChildAt(0)).removeView(bar);
					  bar=null;
				  }
				View image = getChildAt(0).findViewById(R.id.tab_topnews_main_image);
				image.setPadding(paddingleft, image.getPaddingTop(), 
						image.getPaddingRight(), image.getPaddingBottom());
				
				View progress = getChildAt(0).findViewById(R.id.tab_topnews_main_image_progress_bar);
				progress.setPadding(0, 
						progress.getPaddingTop(), 
						progress.getPaddingRight(), 
						progress.getPaddingBottom());
				if(ImageDownloader.metrics.widthPixels==320 && ImageDownloader.metrics.heightPixels==480
						|| ImageDownloader.metrics.widthPixels==480 && ImageDownloader.metrics.heightPixels==800
						|| ImageDownloader.metrics.widthPixels==480 && ImageDownloader.metrics.heightPixels==854
						|| (ImageDownloader.metrics.widthPixels==540 && ImageDownloader.metrics.heightPixels==960)){
					View articleContent = getChildAt(0).findViewById(R.id.topnews_pic_bottom);
					articleContent.setPadding(0, 
							articleContent.getPaddingTop(), 
							articleContent.getPaddingRight(), 
							articleContent.getPaddingBottom());
				}
				if(refresh){
					listener.slidetoLeft();
					refresh=false;
				}
				}catch(Exception e){}
				finally{
					refresh=false;
					lastX=0;
					pullDistance=0;
				}
		}
		return super.onTouchEvent(event);
	}
	
	public interface GallerySlidetoLeftListener{
		public boolean getFirst();
		public void setFirst(boolean first);
		public void slidetoLeft();
	}
	
	public interface GallerySlidetoRightListener{
		public boolean getLast();
		public void setLast(boolean last);
		public void slidetoRight();
	}
	
	/**
	 * Attaching a left listener sets its flag, so a fling at the first item does not bounce until
	 * a leftward fling clears the flag.
	 */
	public void setSlidetoLeftListener(GallerySlidetoLeftListener l){
		listener =l;
		listener.setFirst(true);
	}
	
	public void setSlidetoRightListener(GallerySlidetoRightListener l){
		rlistener =l;
	}
}
