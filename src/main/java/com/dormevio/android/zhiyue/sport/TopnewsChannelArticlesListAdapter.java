/*
 * Adapts a channel's articles into list rows showing the title, a today-or-date label with the
 * time, the source, an image marker and read styling. The list comes either from a fetch in the
 * constructor or from the caller, and setArticles can swap it later. Clicking a row marks the
 * shared article object read, restyles the row at once and opens ArticleReading with the article
 * id.
 */
package com.dormevio.android.zhiyue.sport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormevio.android.zhiyue.sport.data.VoArticleDetail;
import com.dormevio.android.zhiyue.sport.data.ZhiYueAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TopnewsChannelArticlesListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	protected ZhiYueAPI api;

	public ArrayList<VoArticleDetail> articles;

	public TopnewsChannelArticlesListAdapter(Context context, String channelId) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		api = new ZhiYueAPI(context);
		articles = api.getArticlesOfChannel(channelId);
	}

	/**
	 * Uses the given list as it is, without fetching; channelId is not used here.
	 */
	public TopnewsChannelArticlesListAdapter(Context context, String channelId,
			ArrayList<VoArticleDetail> articles) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		api = new ZhiYueAPI(context);

		this.articles = articles;
	}

	/**
	 * Only swaps the reference; the rows change once the adapter's observers are notified.
	 */
	public void setArticles(ArrayList<VoArticleDetail> a) {
		articles = a;
	}

	public int getCount() {
		return articles.size();
	}

	public Object getItem(int i) {
		return i;
	}

	public long getItemId(int i) {
		return i;
	}

	public String getArticleId(int i) {
		return articles.get(i).getId();
	}

	public View getView(int i, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Rows are inflated fresh each time, so unread rows never inherit read styling from a
		// reused view.
		convertView = mInflater.inflate(R.layout.topic_article_list_item2, null);

		holder = new ViewHolder();
		holder.articleTitle = (TextView) convertView.findViewById(R.id.topic_article_list_article_title);
		holder.articleDate = (TextView) convertView.findViewById(R.id.topic_article_list_article_date);
		holder.sourceName = (TextView) convertView.findViewById(R.id.topic_article_list_source_name);
		holder.toDetail = (ImageView) convertView.findViewById(R.id.to_articlelist_detail);
		holder.hasImage = (ImageView) convertView.findViewById(R.id.article_image_exist_tip);
		holder.point = (ImageView) convertView.findViewById(R.id.article_point);

		final VoArticleDetail curArticle = articles.get(i);
		holder.articleTitle.setText(curArticle.getTitle());
		Date articleDate = new Date(curArticle.getArticleTime() * 1000L);

		Date today = new Date(System.currentTimeMillis());
		String dateString = "";
		// Year, month and day are compared in the device's time zone; an article from 09:05 today
		// shows the today label followed by 09:05, and an older one shows its full date and then
		// the time.
		if (today.getYear() == articleDate.getYear() && today.getMonth() == articleDate.getMonth()
				&& today.getDate() == articleDate.getDate()) {
			dateString = "今天";
		} else {
			dateString = (new SimpleDateFormat("yyyy年MM月dd日")).format(articleDate);
		}
		holder.articleDate.setText(dateString + " " + (new SimpleDateFormat("HH:mm")).format(articleDate));
		holder.sourceName.setText(curArticle.getSource().getName());
		String image = curArticle.getImageId();
		// The image marker is hidden when the id is null, empty or the text null.
		if (image == null || image.equals("") || image.equals("null")) {
			holder.hasImage.setVisibility(View.GONE);
		}
		// A read flag of 1 greys the title and swaps both icons; the click handler applies the
		// same styling.
		if (curArticle.isRead() == 1) {
			holder.articleTitle.setTextColor(mContext.getResources().getColor(R.color.article_list_item_pressed_color));
			holder.toDetail.setImageResource(R.drawable.articlelist_detail_accessory0);
			holder.point.setImageResource(R.drawable.point0);
		}
		convertView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The flag is set on the article object in the list, so the row keeps its read
				// styling when it is built again.
				curArticle.setRead(1);
				holder.articleTitle.setTextColor(mContext.getResources().getColor(R.color.article_list_item_pressed_color));
				holder.toDetail.setImageResource(R.drawable.articlelist_detail_accessory0);
				holder.point.setImageResource(R.drawable.point0);
				Intent intent = new Intent(mContext, ArticleReading.class);
				Bundle bundle = new Bundle();
				bundle.putString("articleId", curArticle.getId());
				intent.putExtras(bundle);
				mContext.startActivity(intent);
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
