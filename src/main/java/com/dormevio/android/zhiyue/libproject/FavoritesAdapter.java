/*
 * Binds favorited topics and sources into rows with an icon, name, unread count and a checked star
 * toggle. The toggle calls the matching favorite or unfavorite API on a worker thread, posts the
 * result back to the UI thread and reports it to Main. A row tap clears the shown unread count and
 * opens Topic or Source. Icons download at most five at a time; extra requests wait in
 * preDownloadImageUrls and are promoted by imageListener as downloads finish.
 */
package com.dormevio.android.zhiyue.libproject;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dormevio.android.util.ImageDownloader;
import com.dormevio.android.zhiyue.libproject.data.VoFavorite;
import com.dormevio.android.zhiyue.libproject.data.ZhiYueAPI;

import java.util.ArrayList;
import java.util.LinkedList;

public class FavoritesAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	protected ZhiYueAPI api;
	private ImageDownloader imageDownloader;
	public ArrayList<VoFavorite> favorites;
	/**
	 * Requests in flight. downloadingImage adds only while fewer than five exist, and the listener
	 * swaps one finished entry for one waiting entry, so the count stays at most five.
	 */
	LinkedList<UrlAndImageView> downloadingImageUrls;

	/**
	 * Waiting requests, capped at eight by dropping the oldest.
	 */
	LinkedList<UrlAndImageView> preDownloadImageUrls;
	Toast favoriteToast;
	ImageDownloader.OnImageDownloadCompleteListener imageListener;

	/**
	 * A new holder is built on every getView call and only groups this row's views for the current
	 * bind.
	 */
	static class ViewHolder {
		int position;
		ImageView favoriteImg;
		TextView favoriteText;
		TextView favoriteCount;
		ToggleButton favoriteStared;
	}

	public FavoritesAdapter(Context context, ArrayList<VoFavorite> favorites) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.api = new ZhiYueAPI(context);
		this.imageDownloader = new ImageDownloader(mContext);
		this.favorites = favorites;
		this.downloadingImageUrls = new LinkedList<UrlAndImageView>();
		this.preDownloadImageUrls = new LinkedList<UrlAndImageView>();
		this.favoriteToast = Toast.makeText(context, "", Toast.LENGTH_SHORT);

		// When a download finishes, start the next waiting one.
		imageListener = new ImageDownloader.OnImageDownloadCompleteListener() {
			@Override
			public void onImageDownloadCompleted(String url, Bitmap image) {

				// The finished URL is matched against in-flight entries and only the first match
				// is removed. If nothing matches, no waiting request is promoted.
				for (int ii = 0; ii < downloadingImageUrls.size(); ii++) {
					if (downloadingImageUrls.get(ii).url.equals(url)) {
						downloadingImageUrls.remove(ii);
						if (preDownloadImageUrls.size() > 0) {
							UrlAndImageView uv = preDownloadImageUrls.remove(0);
							downloadingImageUrls.add(uv);
							imageDownloader.downloadWithoutCheck(uv.url, uv.getView(), imageListener);
						}
						break;
					}
				}

			}
		};

	}

	public int getCount() {
		if (favorites != null)
			return favorites.size();
		else
			return 0;
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			convertView = mInflater
					.inflate(R.layout.favorite_list_item, null);
		}

		final VoFavorite fav = favorites.get(position);

		holder = new ViewHolder();

		holder.favoriteCount = (TextView) convertView
				.findViewById(R.id.favorite_list_item_count);
		holder.favoriteText = (TextView) convertView
				.findViewById(R.id.favorite_list_item_name);
		holder.favoriteImg = (ImageView) convertView
				.findViewById(R.id.favorite_list_item_img);
		holder.favoriteStared = (ToggleButton) convertView
				.findViewById(R.id.favorite_list_item_star);
		holder.favoriteImg.setTag(R.id.tag_need_corner_bitmap,
				mContext.getString(R.string.cornered));
		holder.favoriteImg.setTag(R.id.tag_favrecent_imageurl,
				ZhiYueAPI.generateImageUrl(fav.getImageId(), "2"));

		holder.favoriteImg.setImageResource(R.drawable.default_image_90);

		// The icon size is 45 density-independent pixels, stored as a string; at density 2.0 both
		// tags become "90".
		holder.favoriteImg.setTag(R.id.tag_image_width, ""
				+ (int) (45 * ImageDownloader.metrics.density));
		holder.favoriteImg.setTag(R.id.tag_image_height, ""
				+ (int) (45 * ImageDownloader.metrics.density));

		downloadingImage(ZhiYueAPI.generateImageUrl(fav.getImageId(), "2"),
				holder.favoriteImg);

		String unRead = String.valueOf(fav.getUnread());
		// Counts above 99 are capped for display: 150 shows "99+", while 99 shows "99".
		if (fav.getUnread() > 99)
			unRead = "99+";
		holder.favoriteCount.setText(unRead);
		holder.favoriteText.setText(fav.getName());
		holder.favoriteStared.setChecked(true);

		holder.favoriteStared.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// The toggle has already flipped on click, so an unchecked state means the user
				// wants to unfavorite. A source row uses the source calls. The request runs on a
				// worker thread; on failure the toggle is set back.
				final boolean unfavorite = !((ToggleButton) v).isChecked();
				new Thread(new Runnable() {
					public void run() {
						// Four outcomes are possible: topic or source, each favorited or
						// unfavorited, depending on the toggle state captured before the thread
						// started.
						final boolean done = unfavorite
								? (fav.isTopicFavorite() ? api.unfavoriteTopic(fav.getId()) : api.unfavoriteSource(fav.getId()))
								: (fav.isTopicFavorite() ? api.favoriteTopic(fav.getId()) : api.favoriteSource(fav.getId()));
						((Activity) mContext).runOnUiThread(new Runnable() {
							public void run() {
								if (unfavorite) {
									if (done) {
										((ToggleButton) v).setChecked(false);
										favoriteToast.setText(mContext
												.getString(R.string.unfavorited));
										favoriteToast.show();
										((Main) mContext).refreshFavTopics(fav.getId(), false);
									} else {
										((ToggleButton) v).setChecked(true);
										favoriteToast.setText(mContext
												.getString(R.string.unfav_failed));
										favoriteToast.show();
									}
								} else {
									if (done) {
										((ToggleButton) v).setChecked(true);
										favoriteToast.setText(mContext
												.getString(R.string.favorited));
										favoriteToast.show();
										((Main) mContext).refreshFavTopics(fav.getId(), true);
									} else {
										((ToggleButton) v).setChecked(false);
										favoriteToast.setText(mContext
												.getString(R.string.fav_failed));
										favoriteToast.show();
									}
								}
							}
						});
					}
				}).start();
			}
		});

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				TextView tempFavUnread = (TextView) v
						.findViewById(R.id.favorite_list_item_count);
				// Only the displayed text is cleared; fav keeps its unread value, so a later
				// rebind shows the stored count again.
				if (!tempFavUnread.getText().equals("0"))
					tempFavUnread.setText("0");

				if (fav.isTopicFavorite()) {

					Intent intent = new Intent(mContext, Topic.class);
					Bundle bundle = new Bundle();
					bundle.putString("topicId", fav.getId());
					bundle.putString("haveFavorited", "1");
					bundle.putString("topicName",fav.getName() );
					bundle.putString("topicImageId",fav.getImageId() );
					intent.putExtras(bundle);
					((Activity) mContext).startActivityForResult(intent, 5);
				} else {
					Intent intent = new Intent(mContext, Source.class);
					Bundle bundle = new Bundle();
					bundle.putString("sourceId", fav.getId());
					bundle.putString("haveFavorited", "1");
					intent.putExtras(bundle);
					mContext.startActivity(intent);
				}
			}
		});

		return convertView;
	}

	private class UrlAndImageView {
		String url;
		ImageView view;

		public UrlAndImageView(String url, ImageView view) {
			this.url = url;
			this.view = view;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public ImageView getView() {
			return view;
		}

		public void setView(ImageView view) {
			this.view = view;
		}

	}

	private void downloadingImage(String url, ImageView view) {

		// With fewer than five in flight the download starts at once. Otherwise the request waits
		// until imageListener promotes it.
		if (downloadingImageUrls.size() < 5) {

			imageDownloader.downloadWithoutCheck(url, view, imageListener);
			this.downloadingImageUrls.add(new UrlAndImageView(url, view));

		} else {
			this.preDownloadImageUrls.add(new UrlAndImageView(url, view));

			// A request pushed out here is never requested by this queue, so its view keeps the
			// default image set in getView; for example, a ninth waiting entry evicts the oldest.
			while (preDownloadImageUrls.size() > 8)
				preDownloadImageUrls.remove(0);

		}

	}

}
