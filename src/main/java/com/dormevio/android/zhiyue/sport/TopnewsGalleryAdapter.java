/*
 * Supplies the pages of a horizontal Gallery of top-news articles: one page per article plus one
 * trailing page that is handed to the hosting Main activity. Each article page shows a screen-wide
 * image sized at 440/320 of the screen width, queued through ImageDownloader, and starts a
 * background prefetch of the next two articles' images on the shared ZhiYueAPI executor.
 * fillTopnews then lays the title, date, source and excerpt over the image, using
 * ImageDownloader.metrics, the article's image ratio and fixed pixel offsets for four exact screen
 * resolutions.
 */
package com.dormevio.android.zhiyue.sport;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormevio.android.util.ImageDownloader;
import com.dormevio.android.zhiyue.sport.data.VoArticleDetail;
import com.dormevio.android.zhiyue.sport.data.ZhiYueAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TopnewsGalleryAdapter extends BaseAdapter {
	/**
	 * Built once from the context in the constructor and reused to inflate every page.
	 */
	private LayoutInflater mLayoutInflater;
	/**
	 * Must be a Main instance, because getView casts it to Main for the trailing page.
	 */
	private Context mContext;
	private ImageDownloader imageDownloader ;
	/**
	 * Read on the UI thread by getView and fillTopnews, and also by the prefetch task on the
	 * executor thread, which re-checks its bounds when it runs.
	 */
	public ArrayList<VoArticleDetail> articles;

	public TopnewsGalleryAdapter(Context c, ArrayList<VoArticleDetail> _articles) {
		this.mContext = c;
		this.imageDownloader = new ImageDownloader(mContext);
		this.articles = _articles;
		this.mLayoutInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		// The extra slot is the trailing page at index articles.size(), so 3 articles give 4
		// pages; a null list gives 0 pages, so getView is never asked for one.
		return articles!=null?articles.size()+1:0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position itself, not the article, so callers must index articles
		// themselves.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Only the trailing index reaches this branch; the page is sized to the full screen width
		// and passed to Main before the Gallery shows it.
		if(position == articles.size()){
			View lastLayout = mLayoutInflater.inflate(R.layout.topnews_gallery_last, null);
			lastLayout.setLayoutParams(new Gallery.LayoutParams(ImageDownloader.metrics.widthPixels,
			              ViewGroup.LayoutParams.FILL_PARENT));
			((Main)mContext).showGalleryLast(lastLayout);
			return lastLayout;
		}
		// A fresh item view is inflated on each call, and the passed convertView is not reused.
		convertView = mLayoutInflater.inflate(R.layout.topnews_gallery_item, null);
		ImageView mainImage = (ImageView) convertView.findViewById(R.id.tab_topnews_main_image);
		// The image height is derived from the width by integer math: 480 px gives 480*440/320 =
		// 660, 320 gives 440 and 540 gives 742.
		mainImage.setLayoutParams(new FrameLayout.LayoutParams(ImageDownloader.metrics.widthPixels ,
	              ((ImageDownloader.metrics.widthPixels) * 440/320 )));
		
		// If the article lookup throws, the default value is still turned into a URL and
		// downloaded, so the image request always goes out.
		String curImageId = "";
		try{
			curImageId = articles.get(position).getImageId();
		}catch(Exception e){
			
		}
		String imageUrl = ZhiYueAPI.generateImageUrl(curImageId,
				"2");
		imageDownloader.download(imageUrl, mainImage);
		// A final copy of position for the anonymous Runnable to read.
		final int curposition = position;
		// Prefetch the images of the next two articles in the background
		ZhiYueAPI.exec.execute(new Runnable(){
			public void run(){
				try{
					ZhiYueAPI api = new ZhiYueAPI(mContext);
					String tempurl;
					// Bounds are checked against the list size at run time, so the last two
					// articles prefetch one image or none; any failure, including a list change,
					// is swallowed.
					if( curposition + 1 < articles.size()){
						tempurl = ZhiYueAPI.generateImageUrl(
								articles.get( curposition + 1).getImageId(), 
								"2");
						api.downloadBitmap(tempurl);
					}
					if( curposition + 2 < articles.size()){
						tempurl = ZhiYueAPI.generateImageUrl(
								articles.get( curposition + 2).getImageId(), 
								"2");
						api.downloadBitmap(tempurl);
					}
				}catch(Exception e){
					
				}
			}
		});
		// Text and overlay layout are filled after the image request is queued. The download may
		// finish before or after this step. A missing or non-numeric image ratio leaves the overlay
		// as inflated, as on other screen sizes.
		try {
			// A non-numeric ratio makes Double.parseDouble throw NumberFormatException, and a null
			// ratio or null source throws NullPointerException; both are caught here and the view
			// is returned as far as it was filled.
			fillTopnews(position, convertView);
		} catch (NumberFormatException e) {
		} catch (NullPointerException e) {
		}
		return convertView;
	}

	private void fillTopnews(int position, View convertView){
		// Only these four exact width-by-height pairs get the text overlay, so any other
		// resolution returns the view as inflated.
		if (   
				(ImageDownloader.metrics.widthPixels == 480 && ImageDownloader.metrics.heightPixels ==800)
			|| (ImageDownloader.metrics.widthPixels == 320 && ImageDownloader.metrics.heightPixels ==480)
			|| (ImageDownloader.metrics.widthPixels == 480 && ImageDownloader.metrics.heightPixels ==854)
			|| (ImageDownloader.metrics.widthPixels == 540 && ImageDownloader.metrics.heightPixels ==960)
				) {
			
			TextView fillTitle = (TextView) convertView.findViewById(R.id.tab_topnews_content_title_fill);
			TextView fillTime = (TextView) convertView.findViewById(R.id.topnews_article_date);
			TextView fillSource = (TextView) convertView.findViewById(R.id.topnews_article_source);
			TextView fillContent = (TextView) convertView.findViewById(R.id.topnews_article_fill_content);

			fillTitle.setText(articles.get(position).getTitle());
			// getArticleTime is treated as seconds and multiplied by 1000L to give milliseconds;
			// the date is formatted in the device's default time zone.
			Date articleDate = new Date(articles.get(position)
					.getArticleTime() * 1000L);
			fillTime.setText(new SimpleDateFormat("yyyy-MM-dd")
					.format(articleDate));
			fillSource.setText(articles.get(position).getSource().getName());
			fillContent.setText(articles.get(position).getContent()+"...");
			Log.d("debug:", "debug: imageRatio: " + articles.get(position).getImgRatio());
			LinearLayout topnewsBottom = (LinearLayout) convertView.findViewById(R.id.topnews_pic_bottom);
			LinearLayout.LayoutParams tbLayout ;
			if(ImageDownloader.metrics.heightPixels  == 800 && ImageDownloader.metrics.widthPixels == 480){
				// remainbottom is the room left under the image: 594 minus the image height from
				// the width and ratio. With ratio "1.5", 480/1.5 = 320 and remainbottom = 274.
				int remainbottom = 594 - (int)( 480D / Double.parseDouble(articles.get(position).getImgRatio()) );
				int remainHeight = remainbottom;
				Log.d("debug:", "debug: remain " + remainbottom);
				// The bottom panel never gets less than 110 px, even when remainbottom is
				// negative.
				if(remainbottom<110){
					remainHeight = 110;
				}
				// When under 100 px is left, the title gets a semi-transparent background and
				// white text so it can sit over the image.
				if(remainbottom<100){
					View titleFillLayout = convertView.findViewById(R.id.tab_topnews_content_title_fill_layout);
					titleFillLayout.setBackgroundResource(R.drawable.fill_content_semitrans_rectangle);
					fillTitle.setTextColor(mContext.getResources().getColor(R.color.topnews_fill_title_white) );
				}else{
					fillTitle.setBackgroundDrawable(null);
					fillTitle.setTextColor(mContext.getResources().getColor(R.color.topnews_fill_name) );
				}
				// Any value below 150, negative included, hides the source row and excerpt; ratio
				// "1.0" gives 594 - 480 = 114, so only the title and date remain.
				if(remainbottom <0){
					View sourceFillLayout = convertView.findViewById(R.id.topnews_content_fill_source_layout);
					sourceFillLayout.setVisibility(LinearLayout.GONE);
					View contentFill = convertView.findViewById(R.id.topnews_article_fill_content);
					contentFill.setVisibility(LinearLayout.GONE);
				}else if( remainbottom < 150 ){
					View sourceFillLayout = convertView.findViewById(R.id.topnews_content_fill_source_layout);
					sourceFillLayout.setVisibility(LinearLayout.GONE);
					View contentFill = convertView.findViewById(R.id.topnews_article_fill_content);
					contentFill.setVisibility(LinearLayout.GONE);
				}else{
					View sourceFillLayout = convertView.findViewById(R.id.topnews_content_fill_source_layout);
					sourceFillLayout.setVisibility(LinearLayout.VISIBLE);
					View contentFill = convertView.findViewById(R.id.topnews_article_fill_content);
					contentFill.setVisibility(LinearLayout.VISIBLE);
					// Each 28 px over 150 allows one excerpt line: 274 gives (274 - 150)/28 = 4
					// lines.
					fillContent.setMaxLines((remainbottom - 150)/28);
				}
				tbLayout = new LinearLayout.LayoutParams(470, remainHeight);
				// The panel starts right under the image, but if that leaves under 110 px before
				// 614 it is pinned at 484. Ratio "0.75" gives 640, and 614 - 640 < 110, so the top
				// margin becomes 484.
				int margTop = (int) (480D / Double.parseDouble(articles.get(position).getImgRatio()) );
				if( 614 - margTop < 110){
					margTop = 614 - 130;
				}
				tbLayout.setMargins(5, margTop, 5, 0);
			}else if(ImageDownloader.metrics.heightPixels  == 854 && ImageDownloader.metrics.widthPixels == 480){
				// The 854 px tall screen uses the 480 px branch's rules, with both offsets 54 px
				// larger: 648 and 668.
				int remainbottom = 648 - (int)( 480D / Double.parseDouble(articles.get(position).getImgRatio()) );
				int remainHeight = remainbottom;
				Log.d("debug:", "debug: remain " + remainbottom);
				if(remainbottom<110){
					remainHeight = 110;
				}
				if(remainbottom<100){
					View titleFillLayout = convertView.findViewById(R.id.tab_topnews_content_title_fill_layout);
					titleFillLayout.setBackgroundResource(R.drawable.fill_content_semitrans_rectangle);
					fillTitle.setTextColor(mContext.getResources().getColor(R.color.topnews_fill_title_white) );
				}else{
					fillTitle.setBackgroundDrawable(null);
					fillTitle.setTextColor(mContext.getResources().getColor(R.color.topnews_fill_name) );
				}
				if(remainbottom <0){
					View sourceFillLayout = convertView.findViewById(R.id.topnews_content_fill_source_layout);
					sourceFillLayout.setVisibility(LinearLayout.GONE);
					View contentFill = convertView.findViewById(R.id.topnews_article_fill_content);
					contentFill.setVisibility(LinearLayout.GONE);
				}else if( remainbottom < 150 ){
					View sourceFillLayout = convertView.findViewById(R.id.topnews_content_fill_source_layout);
					sourceFillLayout.setVisibility(LinearLayout.GONE);
					View contentFill = convertView.findViewById(R.id.topnews_article_fill_content);
					contentFill.setVisibility(LinearLayout.GONE);
				}else{
					View sourceFillLayout = convertView.findViewById(R.id.topnews_content_fill_source_layout);
					sourceFillLayout.setVisibility(LinearLayout.VISIBLE);
					View contentFill = convertView.findViewById(R.id.topnews_article_fill_content);
					contentFill.setVisibility(LinearLayout.VISIBLE);
					fillContent.setMaxLines((remainbottom - 150)/28);
				}
				tbLayout = new LinearLayout.LayoutParams(470, remainHeight);
				int margTop = (int) (480D / Double.parseDouble(articles.get(position).getImgRatio() ) );
				if( 668 - margTop < 110){
					margTop = 668 - 130;
				}
				tbLayout.setMargins(5, margTop, 5, 0);
			}else if (ImageDownloader.metrics.heightPixels  == 960 && ImageDownloader.metrics.widthPixels == 540){
				// The 540x960 branch uses the same thresholds with offsets 754 and 774, and a 540
				// px panel width inside 5 px side margins.
				int remainbottom = 754 - (int)( 540D / Double.parseDouble(articles.get(position).getImgRatio()) );
				int remainHeight = remainbottom;
				Log.d("debug:", "debug: remain " + remainbottom);
				if(remainbottom<110){
					remainHeight = 110;
				}
				if(remainbottom<100){
					View titleFillLayout = convertView.findViewById(R.id.tab_topnews_content_title_fill_layout);
					titleFillLayout.setBackgroundResource(R.drawable.fill_content_semitrans_rectangle);
					fillTitle.setTextColor(mContext.getResources().getColor(R.color.topnews_fill_title_white) );
				}else{
					fillTitle.setBackgroundDrawable(null);
					fillTitle.setTextColor(mContext.getResources().getColor(R.color.topnews_fill_name) );
				}
				if(remainbottom <0){
					View sourceFillLayout = convertView.findViewById(R.id.topnews_content_fill_source_layout);
					sourceFillLayout.setVisibility(LinearLayout.GONE);
					View contentFill = convertView.findViewById(R.id.topnews_article_fill_content);
					contentFill.setVisibility(LinearLayout.GONE);
				}else if( remainbottom < 150 ){
					View sourceFillLayout = convertView.findViewById(R.id.topnews_content_fill_source_layout);
					sourceFillLayout.setVisibility(LinearLayout.GONE);
					View contentFill = convertView.findViewById(R.id.topnews_article_fill_content);
					contentFill.setVisibility(LinearLayout.GONE);
				}else{
					View sourceFillLayout = convertView.findViewById(R.id.topnews_content_fill_source_layout);
					sourceFillLayout.setVisibility(LinearLayout.VISIBLE);
					View contentFill = convertView.findViewById(R.id.topnews_article_fill_content);
					contentFill.setVisibility(LinearLayout.VISIBLE);
					fillContent.setMaxLines((remainbottom - 150)/28);
				}
				tbLayout = new LinearLayout.LayoutParams(540 , remainHeight);
				int margTop = (int) (540D / Double.parseDouble(articles.get(position).getImgRatio() ) );
				if( 774 - margTop < 110){
					margTop = 774 - 130;
				}
				tbLayout.setMargins(5, margTop, 5, 0);
				
			}else {
				// Only 320x480 reaches this branch, which has smaller limits: an 80 px minimum
				// height, a 70 px title threshold, text shown from 95 px, and one line per 19 px
				// over 90. Ratio "2" gives 346 - 160 = 186 and (186 - 90)/19 = 5 lines.
				int remainbottom = 346 - (int)( 320D / Double.parseDouble(articles.get(position).getImgRatio()) );
				int remainHeight = remainbottom;
				Log.d("debug:", "debug: remain " + remainbottom);
				if(remainbottom<80){
					remainHeight = 80;
				}
				if(remainbottom<70){
					View titleFillLayout = convertView.findViewById(R.id.tab_topnews_content_title_fill_layout);
					titleFillLayout.setBackgroundResource(R.drawable.fill_content_semitrans_rectangle);
					fillTitle.setTextColor(mContext.getResources().getColor(R.color.topnews_fill_title_white) );
				}else{
					fillTitle.setBackgroundDrawable(null);
					fillTitle.setTextColor(mContext.getResources().getColor(R.color.topnews_fill_name) );
				}
				if(remainbottom <0){
					View sourceFillLayout = convertView.findViewById(R.id.topnews_content_fill_source_layout);
					sourceFillLayout.setVisibility(LinearLayout.GONE);
					View contentFill = convertView.findViewById(R.id.topnews_article_fill_content);
					contentFill.setVisibility(LinearLayout.GONE);
				}else if( remainbottom < 95 ){
					View sourceFillLayout = convertView.findViewById(R.id.topnews_content_fill_source_layout);
					sourceFillLayout.setVisibility(LinearLayout.GONE);
					View contentFill = convertView.findViewById(R.id.topnews_article_fill_content);
					contentFill.setVisibility(LinearLayout.GONE);
				}else{
					View sourceFillLayout = convertView.findViewById(R.id.topnews_content_fill_source_layout);
					sourceFillLayout.setVisibility(LinearLayout.VISIBLE);
					View contentFill = convertView.findViewById(R.id.topnews_article_fill_content);
					contentFill.setVisibility(LinearLayout.VISIBLE);
					fillContent.setMaxLines((remainbottom - 90)/19);
				}
				tbLayout = new LinearLayout.LayoutParams(312, remainHeight);
				int margTop = (int) (320D / Double.parseDouble(articles.get(position).getImgRatio()) );
				// When less than 80 px would be left before 361, the panel is pinned at 266.
				if( 361 - margTop < 80){
					margTop = 361 - 95;
				}
				tbLayout.setMargins(5, margTop, 5, 0);
			}
			// The panel becomes visible only here, so on unlisted resolutions, or after a parse
			// failure, it keeps the visibility it was inflated with.
			topnewsBottom.setLayoutParams( tbLayout );
			topnewsBottom.setVisibility(LinearLayout.VISIBLE);
		}
		return;
	}

}
