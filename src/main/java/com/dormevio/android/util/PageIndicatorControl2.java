/*
 * Shows a row of up to ten dot images that mark which page of a paged view is current, pinned to
 * the bottom of a RelativeLayout parent. The constructor inflates a layout holding ten indicator
 * ImageViews, shows as many as requested (at most ten) and hides the rest, then selects page 0.
 * Callers then pass each new page number to setCurrentPage. That method maps the page to an
 * indicator slot through getTargetPageIndicatorPosition and swaps the selected and blank
 * drawables. The slot last highlighted is kept in currentPosition, so only the two affected images
 * are redrawn.
 */
package com.dormevio.android.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dormevio.android.zhiyue.sport.R;

public class PageIndicatorControl2 extends RelativeLayout {

	/**
	 * The control spans the parent's full width and is only as tall as its content.
	 */
	private static final int pageIndicatorControlWidth = android.view.ViewGroup.LayoutParams.FILL_PARENT;
	private static final int pageIndicatorControlHeight = android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
	
	LayoutInflater mInflater;
	
	/**
	 * Total number of pages the indicators stand for; it may be larger than the number of visible
	 * dots.
	 */
	private int pageCounts;
	private int pageIndicatorCounts;
	private int selectedDrawableResId;
	private int blankDrawableResId;
	private int[] indicatorImageViewIds;
	private ImageView[] indicators;

	// 0-indexed 
	private int currentPosition = -1;

	public PageIndicatorControl2(Context context, int apageCounts, int apageIndicatorCounts, int ablankDrawableResId, int aselectedDrawableResId) {
		super(context);
		
		mInflater = LayoutInflater.from(context);		
		
		int tpageIndicatorCounts = apageIndicatorCounts;
		
		// With fewer than two indicators the control is hidden and returns early, leaving the
		// indicator arrays unset.
		if (tpageIndicatorCounts < 2) {
			// don't set up indicator layout
			this.setVisibility(View.GONE);
			return;
		}
		
		if (tpageIndicatorCounts > 10) {
			tpageIndicatorCounts = 10;
		}
		
		android.widget.RelativeLayout.LayoutParams pageIndicatorControlLayoutParams = new android.widget.RelativeLayout.LayoutParams(
				pageIndicatorControlWidth, pageIndicatorControlHeight);
		// ALIGN_PARENT_BOTTOM only has an effect when the parent is a RelativeLayout.
		pageIndicatorControlLayoutParams.addRule(ALIGN_PARENT_BOTTOM);
		this.setLayoutParams(pageIndicatorControlLayoutParams);

		
		// Attaching the inflated layout to this view is what lets the findViewById calls below
		// find the ten indicator images.
		mInflater.inflate(R.layout.pageindicator_layout, this);
		
		this.pageCounts = apageCounts;
		this.pageIndicatorCounts = tpageIndicatorCounts;
		this.blankDrawableResId = ablankDrawableResId;
		this.selectedDrawableResId = aselectedDrawableResId;
		// Both arrays always hold ten entries, matching the ten image slots in the layout,
		// whatever the requested count.
		this.indicators = new ImageView[10];
		this.indicatorImageViewIds = new int[10];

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

		// All ten slots are looked up so that unused ones can be set to GONE and take no space.
		for (int i = 0; i < 10; i++) {
			ImageView tIndicatorView = (ImageView) this
					.findViewById(indicatorImageViewIds[i]);
			if (i < this.pageIndicatorCounts) {
				tIndicatorView.setVisibility(View.VISIBLE);
			} else {
				// hide unused indicator views
				tIndicatorView.setVisibility(View.GONE);
			}
			this.indicators[i] = tIndicatorView;
		}

		this.setCurrentPage(0);
	}
	
	/**
	 * Only redraws when the mapped slot changes. With 15 pages, moving from page 6 to page 7 maps
	 * both to slot 5, so nothing is redrawn.
	 */
	public void setCurrentPage(int currentPage) {

		// convert currenPage into indicator index
		int currentPositionToInt = getTargetPageIndicatorPosition(currentPage);

		if (currentPositionToInt != currentPosition) {
			// highlight selected drawable
			this.indicators[currentPositionToInt]
					.setImageResource(selectedDrawableResId);
			// put previously selected indicator back to blank 
			if (currentPosition >= 0 && currentPosition <= 10)
				this.indicators[currentPosition]
						.setImageResource(blankDrawableResId);
			currentPosition = currentPositionToInt;
		}
	}
	
	/**
	 * Maps a page number to a slot index. Negative pages give slot 0. With ten or fewer pages the
	 * page is its own slot. With more pages, the first five map directly, the last five fill slots
	 * 5 to 9, and every page in between stays at slot 5. For example, with 15 pages: page 3 gives
	 * 3, page 9 gives 5 (15-9=6 is not below 6), and page 12 gives 10-(15-12)=7.
	 */
	private int getTargetPageIndicatorPosition(int aCurrentPage) {

		int tCurrentPage = aCurrentPage;

		if (tCurrentPage < 0) {
			return 0;
		}

		if (tCurrentPage > this.pageCounts) {
			tCurrentPage = this.pageCounts-1;
		}
		
		// for 10 or fewer pages
		
		if (this.pageCounts <= 10) {
			return tCurrentPage;
		}
		
		// position in the center
		
		if (this.pageCounts > 10) {
		
			// more than 10 pages
			int firstHalf = 5;
			// first pages map directly, middle pages stay at index 5
			if (tCurrentPage < firstHalf) {
				return tCurrentPage;
			} else if ((this.pageCounts - tCurrentPage) < (firstHalf + 1)) {
				// put last one at last				
				return 10 - (pageCounts - tCurrentPage);
			} else {
				return firstHalf;
			}
		}
		return 0;

	}
	
}
