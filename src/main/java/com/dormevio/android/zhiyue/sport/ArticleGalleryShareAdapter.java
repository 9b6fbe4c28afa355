/*
 * Adapter that supplies one thumbnail per image id of an article to a Gallery. For each position
 * it inflates a new item layout, builds the image URL from the id there and downloads into the
 * image. Each item is forced to a fixed 66 by 50 size. The count is 0 when no article is set.
 */
package com.dormevio.android.zhiyue.sport;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.dormevio.android.util.ImageDownloader;
import com.dormevio.android.zhiyue.sport.data.VoArticleDetail;
import com.dormevio.android.zhiyue.sport.data.ZhiYueAPI;

public class ArticleGalleryShareAdapter extends BaseAdapter {

	private Context mContext;

	private ImageDownloader imageDownloader;
	
	public VoArticleDetail article;
	private LayoutInflater mLayoutInflater;
	
	public ArticleGalleryShareAdapter(Context c, VoArticleDetail voArticle) {
		mContext = c;
		imageDownloader = new ImageDownloader(mContext, true);
		this.article = voArticle;
		mLayoutInflater = LayoutInflater.from(mContext);
	}

	public int getCount() {
		return article != null ? article.getImageIds().size() : 0;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// A new view is inflated on each call; the recycled convertView is not reused.
		convertView = mLayoutInflater.inflate(R.layout.article_gallery_share_item, null);
		ImageView mainImage = (ImageView) convertView.findViewById(R.id.article_main_image);
		String imageUrl = ZhiYueAPI.generateImageUrl(article.getImageIds().get(position), "2");
		imageDownloader.download(imageUrl, mainImage);
		// Gallery.LayoutParams takes pixel sizes, so every thumbnail is 66 pixels wide and 50 high
		// regardless of screen density.
		convertView.setLayoutParams(new Gallery.LayoutParams(66, 50));
		return convertView;
	}
}
