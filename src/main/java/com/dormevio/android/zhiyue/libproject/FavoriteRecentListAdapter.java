/*
 * Binds a list of VoRecentArticle items into rows showing topic icon, title, localized release
 * time, source, like count and an optional article image. Taps on the topic, article image or row
 * start other activities, and the like area either likes or resets the article through ZhiYueAPI,
 * then updates the row. Topic icons are requested directly from ImageDownloader. Article images go
 * through a queue in downloadingImageUrls, which is drained by the listener held in imageListener.
 */
package com.dormevio.android.zhiyue.libproject;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevio.android.util.ImageDownloader;
import com.dormevio.android.zhiyue.libproject.data.VoRecentArticle;
import com.dormevio.android.zhiyue.libproject.data.ZhiYueAPI;

import java.util.ArrayList;
import java.util.LinkedList;

public class FavoriteRecentListAdapter extends BaseAdapter {

	private Context mContext;
	private LayoutInflater mInflater;
	protected ZhiYueAPI api;
	private ImageDownloader imageDownloader;
	/**
	 * Held by reference, not copied. getCount treats null as an empty list, but getView indexes it
	 * directly, so it must be non-null once rows are requested.
	 */
	ArrayList<VoRecentArticle> articles;
	/**
	 * Pending article-image requests. The head entry is the one currently downloading, and an
	 * empty list means nothing is in flight.
	 */
	LinkedList<UrlAndImageView> downloadingImageUrls;
	/**
	 * One Toast instance serves every like and reset message; only its text is replaced before
	 * each show.
	 */
	Toast frecentToast;
	ImageDownloader.OnImageDownloadCompleteListener imageListener;

	public FavoriteRecentListAdapter(Context context,
			ArrayList<VoRecentArticle> recent) {
		this.mContext = context;
		this.mInflater = LayoutInflater.from(context);
		this.api = new ZhiYueAPI(context);
		this.imageDownloader = new ImageDownloader(mContext);
		this.articles = recent;
		this.downloadingImageUrls = new LinkedList<UrlAndImageView>();
		this.frecentToast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
		// This listener does nothing. downloadingImage replaces it with a chaining listener each
		// time the queue starts from empty.
		imageListener = new ImageDownloader.OnImageDownloadCompleteListener() {
			@Override
			public void onImageDownloadCompleted(String url, Bitmap image) {
			}
		};
	}

	public int getCount() {
		if (articles != null)
			return articles.size();
		else
			return 0;
	}

	/**
	 * Returns the boxed position, not the article, so callers needing data must read articles
	 * themselves.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * No holder is stored on the row, so every call looks up all child views again and rebinds
	 * every listener, even for a recycled convertView.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		final VoRecentArticle relateArticle = articles.get(position);
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.favorites_recent_item,
					null);
		}
		ImageView topicImg = (ImageView) convertView
				.findViewById(R.id.favorites_recent_topic_image);
		// The icon is reset before the download is requested so a recycled row does not keep
		// showing the previous topic's icon.
		topicImg.setImageResource(R.drawable.default_image_90);
		topicImg.setTag(R.id.tag_need_corner_bitmap,
				mContext.getString(R.string.cornered));
		TextView topicName = (TextView) convertView
				.findViewById(R.id.favorites_recent_topic_name);
		TextView articleTitle = (TextView) convertView
				.findViewById(R.id.favorites_recent_name);
		TextView articleContent = (TextView) convertView
				.findViewById(R.id.favorites_recent_content);
		TextView articleReleaseTime = (TextView) convertView
				.findViewById(R.id.favorites_recent__release_time);
		TextView sourceName = (TextView) convertView
				.findViewById(R.id.favorites_recent_source);
		TextView articleLikedCount = (TextView) convertView
				.findViewById(R.id.favorites_recent_liked_count);
		FrameLayout likedImg = (FrameLayout) convertView
				.findViewById(R.id.favorites_recent_likedimg);
		final ImageView articleImg = (ImageView) convertView
				.findViewById(R.id.favorites_recent_image);

		// The topic icon and the topic name open Topic with identical extras, always marking the
		// topic as favorited with "1".
		topicImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, Topic.class);
				Bundle bundle = new Bundle();
				bundle.putString("topicId", relateArticle.getTopic().getId());
				bundle.putString("haveFavorited", "1");
				bundle.putString("topicName",relateArticle.getTopic().getName() );
				bundle.putString("topicImageId",relateArticle.getTopic().getImageId() );
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		});

		topicName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, Topic.class);
				Bundle bundle = new Bundle();
				bundle.putString("topicId", relateArticle.getTopic().getId());
				bundle.putString("haveFavorited", "1");
				bundle.putString("topicName",relateArticle.getTopic().getName() );
				bundle.putString("topicImageId",relateArticle.getTopic().getImageId() );
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		});
		
		articleImg.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ArticleImageBrowse.class);
				Bundle bundle = new Bundle();
				ArrayList<String> imageIds = new ArrayList<String>();
				imageIds.add(relateArticle.getImageId());
				bundle.putStringArrayList("imageIds", imageIds);
				bundle.putString("articleId", relateArticle.getId());
				// The browser receives a one-element list, so 0 is the only valid position.
				bundle.putInt("curImagePosition", 0);
				bundle.putString("shareString", relateArticle.getTitle()+"...");
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		});

		articleTitle.setText(relateArticle.getTitle());
		// English unit words in the server string are swapped for localized resources; for example
		// "5 minute" becomes "5 " followed by the minute string. replaceAll takes regexes, but
		// these patterns are plain words.
		articleReleaseTime.setText(relateArticle.getReleaseTime()
				.replaceAll("second", mContext.getString(R.string.second))
				.replaceAll("minute", mContext.getString(R.string.minute))
				.replaceAll("hour", mContext.getString(R.string.hour))
				.replaceAll("days", mContext.getString(R.string.days))
				.replaceAll("before_a_date",
						mContext.getString(R.string.before_a_date)));
		sourceName.setText(mContext.getResources().getString(
				R.string.source_from)
				+ relateArticle.getSource().getName());
		topicName.setText(relateArticle.getTopic().getName());

		articleContent.setText(relateArticle.getContent());
		final int liked = relateArticle.getLike();
		final String articleId = relateArticle.getId();

		// Visibility is set on every bind because a recycled row may have been left INVISIBLE by a
		// zero-count article.
		articleLikedCount.setVisibility(View.VISIBLE);

		// There are three icon states: like0 when nobody liked it, liked when this user liked it,
		// and like2 when others did.
		if (relateArticle.getLikesCount() == 0) {
			likedImg.setBackgroundResource(R.drawable.icon_article_like0);

			articleLikedCount.setVisibility(View.INVISIBLE);

		} else {
			if (liked == 1)
				likedImg.setBackgroundResource(R.drawable.icon_article_liked);
			else
				likedImg.setBackgroundResource(R.drawable.icon_article_like2);
			articleLikedCount.setText(relateArticle.getLikesCount() + "");
			articleLikedCount.setVisibility(View.VISIBLE);
		}


		convertView.findViewById(R.id.favorites_recent_like_container)
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// getLike() is read at click time, not from the captured liked value, so
						// repeated taps alternate between the like and reset branches.
						if (relateArticle.getLike() == 0) {
							// The API call runs inside onClick, and its boolean result decides
							// between updating the row and showing the failure toast.
							if (api.likeArticle(articleId)) {
								 String likeResultText = mContext.getString(R.string.article_liked);
								 String likeResultSharedText = mContext.getString(R.string.article_liked_shared);
								GlobalSettings globalSetting = new GlobalSettings(mContext);
								String likeSync = globalSetting.getLikeSync();
								// The setting value "1" selects the message that mentions sharing;
								// any other value gets the plain liked message.
								if (likeSync.equals("1")) {
									frecentToast.setText(likeResultSharedText);
									frecentToast.show();
								} else {
									frecentToast.setText(likeResultText);
									frecentToast.show();
								}
								
								
								// v is the like container, so these lookups only find the icon and
								// count if they are descendants of it in favorites_recent_item.
								v.findViewById(R.id.favorites_recent_likedimg).setBackgroundResource(R.drawable.icon_article_liked);
								relateArticle.setLike(1);
								// The local count is incremented and then stored with true; for
								// example 4 becomes 5 and "5" is shown.
								relateArticle.setLikesCount(relateArticle.getLikesCount() + 1);
								api.setStoredArticleLikeCounts(relateArticle.getId(), relateArticle.getLikesCount(),true);
								TextView likedCount = (TextView)v.findViewById(R.id.favorites_recent_liked_count);
								likedCount.setText(relateArticle.getLikesCount() + "");
								
								v.findViewById(R.id.favorites_recent_liked_count).setVisibility(View.VISIBLE);								
							} else {
								frecentToast.setText(mContext
										.getString(R.string.article_like_failed));
								frecentToast.show();
							}
						} else { // reset
							if (api.resetArticle(articleId)) {
								frecentToast.setText(mContext
										.getString(R.string.article_reset));
								frecentToast.show();
								v.findViewById(R.id.favorites_recent_likedimg).setBackgroundResource(R.drawable.icon_article_like2);
								relateArticle.setLike(0);
								// Reset decrements and stores with false. If the count drops to 0,
								// for example from 1, the icon switches to like0 and the count is
								// hidden, which matches the bind-time rule.
								relateArticle.setLikesCount(relateArticle.getLikesCount() - 1);
								api.setStoredArticleLikeCounts(relateArticle.getId(), relateArticle.getLikesCount(),false);
								relateArticle.setLike(0);
								if (relateArticle.getLikesCount() == 0) {
									v.findViewById(R.id.favorites_recent_likedimg).setBackgroundResource(R.drawable.icon_article_like0);
									v.findViewById(R.id.favorites_recent_liked_count).setVisibility(View.INVISIBLE);
								} else {
									v.findViewById(R.id.favorites_recent_likedimg).setBackgroundResource(R.drawable.icon_article_like2);
									TextView likedCount = (TextView)v.findViewById(R.id.favorites_recent_liked_count);
								    likedCount.setText(relateArticle.getLikesCount() + "");
									v.findViewById(R.id.favorites_recent_liked_count).setVisibility(View.VISIBLE);
								}
							} else {
								frecentToast.setText(mContext
										.getString(R.string.article_reset_failed));
								frecentToast.show();
							}
						}
					}
				});


		// The bitmap is cleared first so a recycled row never shows the previous article's image
		// while its own is still queued.
		articleImg.setImageBitmap(null);
		articleImg.setBackgroundResource(R.color.favorite_recent_backgroud);
		// Topic icons bypass the serial queue and use size parameter "1", while article images use
		// "2".
		imageDownloader.download(
				ZhiYueAPI.generateImageUrl(relateArticle.getTopic()
						.getImageId(), "1"), topicImg);

		String articleImageId = relateArticle.getImageId();

		// An image id counts as missing when it is null, empty or the literal text "null", and the
		// image block is then hidden.
		if (articleImageId != null && !articleImageId.equals("")
				&& !articleImageId.equals("null")) {
			
			float imgRatio = 1.0f;
			// Any parse failure, including a null ratio, leaves the default of 1.0, which gives a
			// square image.
			try {
				imgRatio = Float.valueOf(relateArticle.getImgRatio());
			} catch(Exception e) {
			}
			
			// The height is the screen width scaled by 100/320 and the width follows the ratio.
			// For example, 480 px gives a height of 150, and a ratio of 1.5 gives a width of 225.
			int imgHeight = ImageDownloader.metrics.widthPixels * 100 / 320;	
			int imgWidth = (int) (imgHeight * imgRatio);
			FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(imgWidth, imgHeight);	
			articleImg.setLayoutParams(fl);
			
			convertView.findViewById(R.id.favorites_recent_image_layout)
					.setVisibility(View.VISIBLE);
			articleImg.setTag(
					R.id.tag_favrecent_imageurl,
					ZhiYueAPI
							.generateImageUrl(relateArticle.getImageId(), "2"));
			articleImg.setTag(R.id.tag_which_image, "favorite_recent_image");
			downloadingImage(ZhiYueAPI.generateImageUrl(
					relateArticle.getImageId(), "2"), articleImg);
		} else {
			convertView.findViewById(R.id.favorites_recent_image_layout)
					.setVisibility(View.GONE);
		}

		// A tap anywhere else on the row opens ArticleReading with only the article id.
		final String relateArticleId = relateArticle.getId();
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, ArticleReading.class);
				Bundle bundle = new Bundle();
				bundle.putString("articleId", relateArticleId);
				intent.putExtras(bundle);
				mContext.startActivity(intent);
			}
		});

		return convertView;
	}

	/**
	 * Pairs a URL with the ImageView it should fill, so the queue can start the download later.
	 */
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

	// Images are downloaded one at a time; only the newest few waiting requests are kept.
	private void downloadingImage(String url, ImageView view) {

		// An empty queue means no download is running. The request is enqueued as the head, a new
		// chaining listener is installed and the download starts. Otherwise the entry is only
		// appended and the running chain will reach it.
		if (downloadingImageUrls.size() == 0) {
			this.downloadingImageUrls.add(new UrlAndImageView(url, view));
			imageListener = new ImageDownloader.OnImageDownloadCompleteListener() {
				@Override
				public void onImageDownloadCompleted(String url, Bitmap image) {

					// The finished head is removed first. Older waiting entries are then dropped
					// until three remain; for example, five waiting become the last three, and the
					// first of those is started. The chain stops when the queue empties.
					if (downloadingImageUrls.size() > 0)
						downloadingImageUrls.remove(0);

					if (downloadingImageUrls.size() > 0) {

						while (downloadingImageUrls.size() > 3)
							downloadingImageUrls.remove(0);
						imageDownloader.downloadWithoutCheck(
								downloadingImageUrls.get(0).getUrl(),
								downloadingImageUrls.get(0).getView(),
								imageListener);

					}
				}
			};

			imageDownloader.downloadWithoutCheck(url, view, imageListener);

		} else {
			this.downloadingImageUrls.add(new UrlAndImageView(url, view));
		}

	}

}
