/*
 * Adapter that gives one image view per image id of an article, for a list or gallery widget. The
 * count is 0 when no article is set. Each getView call inflates a new item layout, builds the
 * image URL from the id at that position and starts an asynchronous download into it.
 */
package com.dormevio.android.zhiyue.sport;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dormevio.android.util.ImageDownloader;
import com.dormevio.android.zhiyue.sport.data.VoArticleDetail;
import com.dormevio.android.zhiyue.sport.data.ZhiYueAPI;

public class ArticleGalleryAdapter extends BaseAdapter {

	private Context mContext;

	private ImageDownloader imageDownloader;
	
	public VoArticleDetail article;
	private LayoutInflater mLayoutInflater;
	
	public ArticleGalleryAdapter(Context c, VoArticleDetail voArticle) {
		mContext = c;
		imageDownloader = new ImageDownloader(mContext, true);
		this.article = voArticle;
		mLayoutInflater = LayoutInflater.from(mContext);
	}

	public int getCount() {
		// The article field is public, so callers can replace it; a null article yields an empty
		// adapter.
		return article != null ? article.getImageIds().size() : 0;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		// The recycled convertView is ignored, so every call inflates a new row.
		convertView = mLayoutInflater.inflate(R.layout.article_share_image_item, null);
		ImageView mainImage = (ImageView) convertView.findViewById(R.id.article_main_image);
		String imageUrl = ZhiYueAPI.generateImageUrl(article.getImageIds().get(position), "2");
		imageDownloader.download(imageUrl, mainImage);
		return convertView;
	}
}
