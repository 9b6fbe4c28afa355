/*
 * Shows a row of page dots at the bottom of a RelativeLayout parent, one of them drawn as
 * selected. The constructor builds at most 10 dot ImageViews chained left to right inside a
 * centred container. setCurrentPage maps a page position to a dot index and swaps the selected and
 * blank drawables between the old and new dot. With more than 10 pages the middle pages share one
 * dot, so only positions near either end move the selection.
 */
package com.dormevio.android.util;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dormevio.android.zhiyue.sport.R;

public class PageIndicatorControl extends RelativeLayout{

	private int pageCounts;

    private int pageIndicatorCounts;

	private int blankDrawableResId;

	private int selectedDrawableResId;

	private int[] indicatorImageViewIds;

	private ImageView[] indicators;

	/**
	 * Index of the dot now selected; -1 until the first setCurrentPage, so that call only selects
	 * and clears nothing.
	 */
	private int currentPosition = -1;

	private static final int pageIndicatorControlWidth = LayoutParams.FILL_PARENT;

	private static final int pageIndicatorControlHeight = LayoutParams.WRAP_CONTENT;

	/**
	 * Dot size and margin are in dp, converted to pixels in the constructor.
	 */
	private static final int pageIndicatorWidth = 18;

	private static final int pageIndicatorHeight = 18;

	private static final int pageIndicatorMarginLeftRight = 10;

	/**
	 * Fewer than 2 indicators hides the control and leaves indicators null, so setCurrentPage must
	 * not be called on such an instance. Counts above 10 are capped, matching the ten view ids
	 * below.
	 */
	public PageIndicatorControl(Context context, int contentCounts, int indicatorCounts, int blankDrawableResId, int selectedDrawableResId) {
		super(context);
		if (indicatorCounts < 2)
			this.setVisibility(View.GONE);
		else {

			if(indicatorCounts > 10)
				indicatorCounts = 10;
			
			
			LayoutParams pageIndicatorControlLayoutParams = new LayoutParams(pageIndicatorControlWidth,
					pageIndicatorControlHeight);
			pageIndicatorControlLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			setLayoutParams(pageIndicatorControlLayoutParams);

			setBackgroundResource(R.color.discoveryIndicatorBg);

			this.pageCounts = contentCounts;
			this.pageIndicatorCounts = indicatorCounts;
			this.blankDrawableResId = blankDrawableResId;
			this.selectedDrawableResId = selectedDrawableResId;

			indicators = new ImageView[pageIndicatorCounts];

			// Each dot needs its own id so the next one can be placed RIGHT_OF it inside the
			// RelativeLayout.
			indicatorImageViewIds = new int[10];

			indicatorImageViewIds[0] = R.id.page_indicator_control_view_id_0;
			indicatorImageViewIds[1] = R.id.page_indicator_control_view_id_1;
			indicatorImageViewIds[2] = R.id.page_indicator_control_view_id_2;
			indicatorImageViewIds[3] = R.id.page_indicator_control_view_id_3;
			indicatorImageViewIds[4] = R.id.page_indicator_control_view_id_4;
			indicatorImageViewIds[5] = R.id.page_indicator_control_view_id_5;
			indicatorImageViewIds[6] = R.id.page_indicator_control_view_id_6;
			indicatorImageViewIds[7] = R.id.page_indicator_control_view_id_7;
			indicatorImageViewIds[8] = R.id.page_indicator_control_view_id_8;
			indicatorImageViewIds[9] = R.id.page_indicator_control_view_id_9;

			LayoutParams pageIndicatorContainerLayoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT,
					LayoutParams.WRAP_CONTENT);
			// -1 is RelativeLayout.TRUE, which turns the centring rule on.
			pageIndicatorContainerLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, -1);

			final RelativeLayout indicatorContainer = new RelativeLayout(context);
			indicatorContainer.setLayoutParams(pageIndicatorContainerLayoutParams);

			addView(indicatorContainer);

			
			
			// dp to px with rounding: at density 1.5, 18*1.5+0.5 = 27.5 gives 27 px, and the
			// margin 10*1.5+0.5 gives 15 px.
			int width=(int) (pageIndicatorWidth*context.getResources().getDisplayMetrics().density + 0.5f);
			int margin=(int) (pageIndicatorMarginLeftRight*context.getResources().getDisplayMetrics().density + 0.5f);
			int height=(int) (pageIndicatorHeight*context.getResources().getDisplayMetrics().density + 0.5f);
			// Size and margins are given in dp and applied density-scaled.
			LayoutParams pageIndicatorLayoutParams = new LayoutParams(width, height);
			pageIndicatorLayoutParams.setMargins(margin, 0, margin, 0);
			for (int i = 0; i < pageIndicatorCounts; i++) {
				final ImageView view = new ImageView(context);

				view.setId(indicatorImageViewIds[i]);

				view.setImageResource(blankDrawableResId);

				// Each dot gets its own copy of the shared params, so the RIGHT_OF rule added
				// below applies to this dot only.
				LayoutParams indicatorLayoutParams = new LayoutParams((ViewGroup.MarginLayoutParams) pageIndicatorLayoutParams);

				if (i > 0) {
					indicatorLayoutParams.addRule(RelativeLayout.RIGHT_OF, indicators[i - 1].getId());
				}

				view.setLayoutParams(indicatorLayoutParams);

				indicatorContainer.addView(view);

				indicators[i] = view;
			}

			setCurrentPage(0);
		}
	}

	/**
	 * Selects the dot for page position and clears the previously selected one; a call mapping to
	 * the current dot changes nothing.
	 */
	public void setCurrentPage(int position) {
		
		
		        int indicatorPosition = getTargetPageIndicatorPosition(position);
		        
		        if(indicatorPosition != currentPosition){
		        	
		        	indicators[indicatorPosition].setImageResource(selectedDrawableResId);
		        	
		        	if(currentPosition >=0 && currentPosition <= 10)
		        	    indicators[currentPosition].setImageResource(blankDrawableResId);

	        		currentPosition = indicatorPosition;
		        	
		        }
	}
	
	/**
	 * Maps a page position to a dot index. Negative positions give 0 and positions past the end
	 * clamp to the last page. Up to 10 pages map one to one; with more, the first 5 pages take
	 * dots 0 to 4, the last 5 take dots 5 to 9, and all between take dot 5. With 15 pages:
	 * position 3 gives 3, 8 gives 5, 12 gives 10-(15-12) = 7, 14 gives 9.
	 */
	private int getTargetPageIndicatorPosition(int position){
		
		int ret = 0;
		
        if(position < 0)
            return ret;
		
		if(position >= pageCounts)
			position = pageCounts - 1;
		
		if(pageCounts <= 10)
		   ret = position;
		else if(pageCounts > 10){
			if( position < 5)
				ret = position;
			else if(pageCounts-position < 6)
				ret = 10-(pageCounts-position);
			else
                ret = 5;

		}
		
		
		
		return ret;
		
		
		
	}

}
