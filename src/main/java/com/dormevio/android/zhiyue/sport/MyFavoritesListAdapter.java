/*
 * Feeds a list view with the user's favorites, which are read once from ZhiYueAPI when the adapter
 * is built. Each row shows the favorite's image, unread count and name, on a background chosen by
 * whether it is a source favorite. Position-based helpers give callers the id and kind of the
 * favorite at a row, and getUnreadCount sums the unread counts over the whole list.
 */
package com.dormevio.android.zhiyue.sport;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dormevio.android.util.ImageDownloader;
import com.dormevio.android.zhiyue.sport.data.VoFavorite;
import com.dormevio.android.zhiyue.sport.data.ZhiYueAPI;

import java.util.ArrayList;

public class MyFavoritesListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context mContext;
	private ImageDownloader imageDownloader;
	
	protected ZhiYueAPI api;

	public ArrayList<VoFavorite> favorites;
	
	public MyFavoritesListAdapter(Context c) {
		mContext = c;
		mInflater = LayoutInflater.from(mContext);
		api = new ZhiYueAPI(c);
		// Loaded synchronously in the constructor. The result may be null, which getCount and
		// getUnreadCount treat as an empty list; the field is public, so callers can replace it.
		favorites = api.getFavorites();
	}
	
	@Override
	public int getCount() {
		return favorites != null ? favorites.size() : 0;
	}
	
	public int getUnreadCount() {
		int count = 0;
		if (favorites != null) {
			for (VoFavorite fav : favorites) {
				// Sums every favorite's unread count; for example, favorites with 3, 0 and 2
				// unread give 5.
				count += fav.getUnread();
			}
			
			return count;
		}
		
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the favorite; read favorites.get(position) to get the
		// data.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public String getTopicSourceId(int position){
		// Unlike getCount, this assumes favorites is non-null and position is in range; otherwise
		// the list access throws.
		VoFavorite curFavorite = this.favorites.get(position);
		return curFavorite.getId();
	}
	
	/**
	 * Check current Favorite is a Topic or Source 
	 * 
	 * @param position
	 * @return true if Favorite is a Topic
	 */
	public boolean isTopicFavorite(int position) {
		VoFavorite curFavorite = this.favorites.get(position);
		return curFavorite.isTopicFavorite();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The downloader is created on the first row and reused for every later row.
		if(this.imageDownloader == null){
			this.imageDownloader = new ImageDownloader(mContext);
		}
		ViewHolder holder;
		// A fresh row is inflated on every call and the list's convertView is overwritten, so rows
		// are never recycled.
		convertView = mInflater.inflate(R.layout.favorite_list_item, null);
		holder = new ViewHolder();
		holder.favoriteCount = (TextView)convertView.findViewById(R.id.favorite_list_item_count);
		holder.favoriteText = (TextView)convertView.findViewById(R.id.favorite_list_item_name);
		holder.favoriteImg = (ImageView)convertView.findViewById(R.id.favorite_list_item_img);
		
		VoFavorite curFavorite = favorites.get(position);
		this.imageDownloader.download(ZhiYueAPI.generateImageUrl(curFavorite.getImageId(), "2"), holder.favoriteImg);
		holder.favoriteCount.setText(String.valueOf(curFavorite.getUnread()));
		holder.favoriteText.setText(curFavorite.getName());
		
		// A source favorite gets the black background; every other favorite, including topics,
		// gets the pink one.
		if (curFavorite.isSourceFavorite()) {
			convertView.setBackgroundResource(R.drawable.favorite_item_black_back_pattern);
		} else {
			convertView.setBackgroundResource(R.drawable.favorite_item_pink_back_pattern);
		}
		
		return convertView;
	}
	
	static class ViewHolder {
		ImageView favoriteImg;
		TextView favoriteCount;
		TextView favoriteText;
		int position;
	}
}
