/*
 * Adapts the articles of one topic, fetched once in the constructor, into list rows showing title,
 * date and source name. Positions index straight into the articles list: getItem and getItemId
 * return the position itself, and getArticleId maps it to an article id.
 */
package com.dormevio.android.zhiyue.sport;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dormevio.android.zhiyue.sport.data.VoArticleDetail;
import com.dormevio.android.zhiyue.sport.data.ZhiYueAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * 话题详情数据列表适配器
 */
public class TopicArticlesListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	protected ZhiYueAPI api;

	public ArrayList<VoArticleDetail> articles;

	public TopicArticlesListAdapter(Context context, String topicId) {
		mInflater = LayoutInflater.from(context);
		api = new ZhiYueAPI(context);
		// The fetch runs on the caller's thread and completes before the adapter exists; empty
		// strings are passed for both other arguments.
		articles = api.getArticlesOfTopic(topicId, "", "");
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
		// A new row is inflated on every call and convertView is never reused, so each row starts
		// from the layout's defaults.
		convertView = mInflater.inflate(R.layout.topic_article_list_item, null);

		holder = new ViewHolder();
		holder.articleTitle = (TextView) convertView
				.findViewById(R.id.topic_article_list_article_title);
		holder.articleDate = (TextView) convertView
				.findViewById(R.id.topic_article_list_article_date);
		holder.sourceName = (TextView) convertView
				.findViewById(R.id.topic_article_list_source_name);

		VoArticleDetail curArticle = articles.get(i);
		holder.articleTitle.setText(curArticle.getTitle());
		// Article time is in seconds, so it is scaled to ms; 90 becomes 90000.
		Date articleDate = new Date(curArticle.getArticleTime() * 1000L);
		holder.articleDate.setText((new SimpleDateFormat("yyyy-MM-dd"))
				.format(articleDate));
		holder.sourceName.setText(curArticle.getSource().getName());

		return convertView;
	}

	static class ViewHolder {
		TextView articleTitle;
		TextView articleDate;
		TextView sourceName;
	}
}
