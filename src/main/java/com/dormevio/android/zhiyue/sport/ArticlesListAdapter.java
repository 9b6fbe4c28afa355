/*
 * Backs a list of articles, inflating a fresh row per position from the title, release time and
 * source name, and hiding the image marker when there is no image id. Rows of read articles get
 * the pressed colour and the "0" accessory and point icons, unless setFromLike was called.
 * Clicking a row marks the article read in the shared list and restyles the row at once, which is
 * also skipped in like mode. It then opens ArticleReading with the article id.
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

import java.util.ArrayList;

public class ArticlesListAdapter extends BaseAdapter {
	ArrayList<VoArticleDetail> articles;
	private LayoutInflater mInflater;
	/**
	 * Set once by setFromLike; when true, read state is neither shown nor updated.
	 */
	boolean fromLike = false;
	private Context mContext;
	protected ZhiYueAPI api;

	public ArticlesListAdapter(Context context, ArrayList<VoArticleDetail> articles) {
		this.articles = articles;
		mContext = context;
		this.mInflater = LayoutInflater.from(context);
		api = new ZhiYueAPI(context);
	}

	public void setFromLike() {
		fromLike = true;
	}

	@Override
	public int getCount() {
		return articles.size();
	}

	/**
	 * Returns the position itself, not the article object.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;

		// A new row view is inflated on every call.
		convertView = mInflater.inflate(R.layout.topic_article_list_item2, null);

		// Creates a ViewHolder and stores references to the child views
		// we want to bind data to.
		holder = new ViewHolder();
		holder.articleTitle = (TextView) convertView.findViewById(R.id.topic_article_list_article_title);
		holder.articleDate = (TextView) convertView.findViewById(R.id.topic_article_list_article_date);
		holder.sourceName = (TextView) convertView.findViewById(R.id.topic_article_list_source_name);
		holder.toDetail = (ImageView) convertView.findViewById(R.id.to_articlelist_detail);
		holder.hasImage = (ImageView) convertView.findViewById(R.id.article_image_exist_tip);
		holder.point = (ImageView) convertView.findViewById(R.id.article_point);

		final VoArticleDetail curArticle = articles.get(position);
		holder.articleTitle.setText(curArticle.getTitle());
		holder.articleDate.setText(curArticle.getReleaseTime());
		holder.sourceName.setText(curArticle.getSource().getName());

		String imageId = curArticle.getImageId();
		// Treats null, the empty string and the literal text "null" alike as no image.
		if (imageId == null || imageId.equals("") || imageId.equals("null")) {
			holder.hasImage.setVisibility(View.GONE);
		}

		// A read flag of 1 means read; any other value keeps the layout's default styling.
		if (curArticle.isRead() == 1 && fromLike == false) {
			holder.articleTitle.setTextColor(mContext.getResources().getColor(R.color.article_list_item_pressed_color));
			holder.toDetail.setImageResource(R.drawable.articlelist_detail_accessory0);
			holder.point.setImageResource(R.drawable.point0);
		}

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (fromLike == false) {
					// 将已读的文章改变颜色
					curArticle.setRead(1);
					holder.articleTitle.setTextColor(mContext.getResources().getColor(R.color.article_list_item_pressed_color));
					holder.toDetail.setImageResource(R.drawable.articlelist_detail_accessory0);
					holder.point.setImageResource(R.drawable.point0);
				}

				// 转入文章详细的信息
				Intent intent = new Intent(mContext, ArticleReading.class);
				Bundle bundle = new Bundle();
				bundle.putString("articleId", curArticle.getId());

				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		});

		return convertView;
	}

	/**
	 * Built fresh per call and captured by the click listener, so the row can be restyled without
	 * looking its views up again.
	 */
	static class ViewHolder {
		TextView articleTitle;
		ImageView hasImage;
		TextView articleDate;
		TextView sourceName;
		ImageView toDetail;
		ImageView point;
	}
}
