/*
 * Exposes one view per image id of the article for an adapter-backed widget. Each view is inflated
 * from the image item layout, and the downloader loads that image's URL into it. With no article
 * the count is zero; the item and the id are both just the position.
 */
package com.dormevio.android.zhiyue.libproject;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dormevio.android.util.ImageDownloader;
import com.dormevio.android.zhiyue.libproject.data.VoArticleDetail;
import com.dormevio.android.zhiyue.libproject.data.ZhiYueAPI;

public class ArticleGalleryAdapter extends BaseAdapter {
	private LayoutInflater mLayoutInflater;
	private Context mContext;
	/**
	 * Public and read on every call, so reassigning it changes what the next count and views show
	 * once the widget refreshes.
	 */
	public VoArticleDetail article;
	private ImageDownloader imageDownloader;

	public ArticleGalleryAdapter(Context _context, VoArticleDetail _article) {
		mContext = _context;
		imageDownloader = new ImageDownloader(mContext, true);
		this.article = _article;
		mLayoutInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		// With a null article the count is 0, so getView, which reads article, is never reached.
		return article != null ? article.getImageIds().size() : 0;
	}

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
		// convertView is ignored, so every call inflates a new view and starts a new download.
		View v = mLayoutInflater.inflate(R.layout.article_share_image_item,
				null);
		ImageView mainImage = (ImageView) v
				.findViewById(R.id.article_main_image);

		String imageUrl = ZhiYueAPI.generateImageUrl(article.getImageIds().get(
				position), "2");
		imageDownloader.download(imageUrl, mainImage);
		return v;
	}
}
