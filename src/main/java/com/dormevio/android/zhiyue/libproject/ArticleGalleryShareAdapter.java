/*
 * Gives one small thumbnail view per image id of the article, for a Gallery. Each view is inflated
 * from the share item layout and given fixed 66×50 pixel layout params, and the downloader fills
 * its image from the generated URL. With no article the count is zero; the item and the id are
 * both the position.
 */
package com.dormevio.android.zhiyue.libproject;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.dormevio.android.util.ImageDownloader;
import com.dormevio.android.zhiyue.libproject.data.VoArticleDetail;
import com.dormevio.android.zhiyue.libproject.data.ZhiYueAPI;

public class ArticleGalleryShareAdapter extends BaseAdapter {
	private LayoutInflater mLayoutInflater;
	private Context mContext;
	/**
	 * Public and read on every call, so replacing it changes the count and views the next time the
	 * gallery asks.
	 */
	public VoArticleDetail article;
	private ImageDownloader imageDownloader;

	public ArticleGalleryShareAdapter(Context _context,
			VoArticleDetail _article) {
		this.mContext = _context;
		this.imageDownloader = new ImageDownloader(mContext, true);
		this.article = _article;
		this.mLayoutInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		// A null article gives 0 items, which keeps getView from reading it.
		return this.article != null ? article.getImageIds().size() : 0;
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
		// A new view is inflated on every call, since convertView is not reused.
		View v = this.mLayoutInflater.inflate(
				R.layout.article_gallery_share_item, null);
		ImageView mainImage = (ImageView) v
				.findViewById(R.id.article_main_image);
		String imageUrl = ZhiYueAPI.generateImageUrl(this.article.getImageIds()
				.get(position), "2");
		this.imageDownloader.download(imageUrl, mainImage);
		// Gallery.LayoutParams takes pixels, so each thumbnail is 66 px wide and 50 px high,
		// whatever the screen density.
		v.setLayoutParams(new Gallery.LayoutParams(66, 50));
		return v;
	}
}
