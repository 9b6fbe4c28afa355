/*
 * Adapts the articles of one topic to a list, each row showing title, day and source. The list is
 * fetched once inside the constructor, on the calling thread, and getView reads it by position.
 */
package com.dormevio.android.zhiyue.libproject;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dormevio.android.zhiyue.libproject.data.VoArticleDetail;
import com.dormevio.android.zhiyue.libproject.data.ZhiYueAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TopicArticlesListAdapter extends BaseAdapter
{
	private LayoutInflater mInflater;
	protected ZhiYueAPI api;
	public ArrayList<VoArticleDetail> articles;
	
	public TopicArticlesListAdapter(Context context, String topicId) {
		mInflater = LayoutInflater.from(context);
		api = new ZhiYueAPI(context);
		
		articles = api.getArticlesOfTopic(topicId, "", "");
	}
	
	@Override
	public int getCount()
	{
		return articles.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the position itself rather than the article; getArticleId gives the article's
		// id.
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
		// A new row is inflated on every call and convertView is not reused, so nothing carries
		// over from another article's row.
		convertView = mInflater.inflate(R.layout.topic_article_list_item, null);
		ViewHolder holder = new ViewHolder();
		holder.articleTitle = (TextView)convertView.findViewById(R.id.topic_article_list_article_title);
		holder.articleDate = (TextView)convertView.findViewById(R.id.topic_article_list_article_date);
		holder.sourceName = (TextView)convertView.findViewById(R.id.topic_article_list_source_name);
		VoArticleDetail curArticle = articles.get(position);
		holder.articleTitle.setText(curArticle.getTitle());
		
		// Article time is in seconds; the long literal makes the product a millisecond value of
		// type long.
		Date articleDate = new Date(curArticle.getArticleTime()*1000L);
		// Formats in the device's default time zone and locale.
		SimpleDateFormat frmt = new SimpleDateFormat("yyyy-MM-dd");
		holder.articleDate.setText(frmt.format(articleDate));
		// An article whose source was never set leaves the source name empty.
		if(curArticle.getSource() != null)
			holder.sourceName.setText(curArticle.getSource().getName());
		
		return convertView;
	}
	
	/**
	 * Only groups the view lookups within one getView call; it is never stored as a tag.
	 */
	static class ViewHolder {
		TextView articleTitle;
		TextView articleDate;
		TextView sourceName;
	}
	
}
