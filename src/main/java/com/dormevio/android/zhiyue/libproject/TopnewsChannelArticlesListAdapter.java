/*
 * Adapts a channel's articles to a list, either fetched in the constructor or supplied by the
 * caller and later replaced through setArticles. Each row shows the title, a day label ("today" or
 * a localized full date) with the time, the source, a marker when the article has an image, and
 * read styling. Tapping a row marks the article read in the model, restyles the row and opens
 * ArticleReading for that article.
 */
package com.dormevio.android.zhiyue.libproject;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormevio.android.zhiyue.libproject.data.VoArticleDetail;
import com.dormevio.android.zhiyue.libproject.data.ZhiYueAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TopnewsChannelArticlesListAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;
	protected ZhiYueAPI api;
	public ArrayList<VoArticleDetail> articles;
	/**
	 * Kept for string and color resources and for starting the reading activity.
	 */
	private Context mContext;

	public TopnewsChannelArticlesListAdapter(Context context, String channelId) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		api = new ZhiYueAPI(context);

		// Fetched before the constructor returns, on the calling thread.
		articles = api.getArticlesOfChannel(channelId);
	}
	
	public TopnewsChannelArticlesListAdapter(Context context, String channelId, ArrayList<VoArticleDetail> articles) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		api = new ZhiYueAPI(context);

		// The given list is used as is, not copied.
		this.articles = articles;
	}
	
	/**
	 * Only swaps the list; the owner still has to call notifyDataSetChanged for the view to
	 * redraw.
	 */
	public void setArticles(ArrayList<VoArticleDetail> articles) {
		this.articles = articles;
	}
	
	@Override
	public int getCount()
	{
		return articles.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the position itself rather than the article.
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	public String getArticleId(int position)
	{
		return articles.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A fresh row is inflated on each call, so the hidden image marker and read colors set
		// below never need resetting for another article.
		convertView = mInflater.inflate(R.layout.topic_article_list_item2, null);
		final ViewHolder holder = new ViewHolder();
		holder.articleTitle = (TextView)convertView.findViewById(R.id.topic_article_list_article_title);
		holder.articleDate = (TextView)convertView.findViewById(R.id.topic_article_list_article_date);
		holder.sourceName = (TextView)convertView.findViewById(R.id.topic_article_list_source_name);
		holder.toDetail = (ImageView)convertView.findViewById(R.id.to_articlelist_detail);
		holder.hasImage = (ImageView)convertView.findViewById(R.id.article_image_exist_tip);
		holder.point = (ImageView)convertView.findViewById(R.id.article_point);
		final VoArticleDetail curArticle = articles.get(position);
		holder.articleTitle.setText(curArticle.getTitle());
		
		// Article time is in seconds; multiplying by 1000L gives milliseconds as a long.
		Date articleDate = new Date(curArticle.getArticleTime()*1000L);
		Date currentDate = new Date(System.currentTimeMillis());
		
		String datetext = "";
		// "Today" means the same year, month and day of month in local time, so an article from
		// 23:59 yesterday is not today even if it is under an hour old.
		if(currentDate.getYear() == articleDate.getYear() && currentDate.getMonth() == articleDate.getMonth() && currentDate.getDate() == articleDate.getDate()) {
			datetext += mContext.getString(R.string.today);
		} else {
			// Other days show year, month and day separated by the localized unit strings.
			SimpleDateFormat frmt = new SimpleDateFormat("yyyy"+mContext.getString(R.string.year)+"MM"+mContext.getString(R.string.month)+"dd"+mContext.getString(R.string.day));
			datetext = frmt.format(articleDate);
		}
		
		String timetext;
		SimpleDateFormat frmt = new SimpleDateFormat("HH:mm");
		timetext = frmt.format(articleDate);
		// The time is always appended after a space, e.g. the today label followed by " 09:05".
		holder.articleDate.setText(datetext + " " + timetext);
		
		// An article whose source was never set leaves the source name empty.
		if(curArticle.getSource() != null)
			holder.sourceName.setText(curArticle.getSource().getName());
		
		String imageId = curArticle.getImageId();
		// A null id, an empty string or the literal text "null" all count as no image and hide the
		// marker.
		if(imageId == null || imageId.equals("") || imageId.equals("null")) {
			holder.hasImage.setVisibility(View.GONE);
		}
		
		// A read value of 1 dims the title and swaps the accessory and point icons; any other
		// value keeps the layout's defaults.
		if(curArticle.isRead() == 1) {
			holder.articleTitle.setTextColor(mContext.getResources().getColor(R.color.article_list_item_pressed_color));
			holder.toDetail.setImageResource(R.drawable.articlelist_detail_accessory0);
			holder.point.setImageResource(R.drawable.point0);
		}
		
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Marking the model keeps the row read when it is rebuilt later, while the
				// restyling below updates this row now without waiting for a redraw.
				curArticle.setRead(1);
				holder.articleTitle.setTextColor(mContext.getResources().getColor(R.color.article_list_item_pressed_color));
				holder.toDetail.setImageResource(R.drawable.articlelist_detail_accessory0);
				holder.point.setImageResource(R.drawable.point0);
				
				Intent engine = new Intent(mContext, ArticleReading.class);
				Bundle bundle = new Bundle();
				bundle.putString("articleId", curArticle.getId());
				engine.putExtras(bundle);
				// The article id is the only extra passed to ArticleReading.
				mContext.startActivity(engine);
			}
		});
		
		return convertView;
	}
	
	static class ViewHolder {
		TextView articleTitle;
		TextView articleDate;
		TextView sourceName;
		ImageView toDetail;
		ImageView hasImage;
		ImageView point;
	}
}
