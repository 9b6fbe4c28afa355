/*
 * Shows one source: its name and image, a favorite button, and a list of its articles with a
 * button that pages in further articles. onCreate starts a worker that fetches the source, its
 * first article page and its favorite state, then messages handler, which fills the screen on the
 * UI thread through displayMoreArticles. The more button fetches the next page keyed by the id of
 * the last loaded article, and moreArticleHandler appends those rows. The favorite button sends
 * favorite or unfavorite depending on haveFavorited, and flips that flag only when the call
 * succeeds.
 */
package com.dormevio.android.zhiyue.sport;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevio.android.util.ImageDownloader;
import com.dormevio.android.zhiyue.sport.data.VoArticleDetail;
import com.dormevio.android.zhiyue.sport.data.VoSource;
import com.dormevio.android.zhiyue.sport.data.ZhiYueAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Source extends Activity {
	
	private LayoutInflater mInflater;
	private ImageDownloader imageDownloader;
	
	/**
	 * source, sourceArticles and haveFavorited are written on the loading thread. handler reads
	 * them only after its message, which is sent after all three writes.
	 */
	private VoSource source;
	private ZhiYueAPI api;
	private Button favoriteButton;
	private boolean haveFavorited = false;
	
	private ArrayList<VoArticleDetail> moreArticles;
	/**
	 * Grows as pages load, and its last element supplies the paging id for the next request.
	 */
	private ArrayList<VoArticleDetail> sourceArticles;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topic);
		imageDownloader = new ImageDownloader(this);
		api = new ZhiYueAPI(this);
		mInflater = LayoutInflater.from(this);
		
		final String sourceId = getIntent().getStringExtra("sourceId");
		
		Button backButton = (Button) findViewById(R.id.back_button);
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		favoriteButton = (Button) findViewById(R.id.button_favorite);
		// Any non-null "haveFavorited" extra lights the button straight away. The value is
		// overwritten once isFavoritedSource returns.
		if (getIntent().getStringExtra("haveFavorited") != null) {
			haveFavorited = true;
			favoriteButton.setBackgroundResource(R.drawable.button_favorite_text_light);
		}
		favoriteButton.setOnClickListener(new OnClickListener() {
			public void onClick(final View v) {
				Toast.makeText(Source.this, R.string.Loading, Toast.LENGTH_SHORT).show();
				// The request runs on a worker thread; the result is shown on the UI thread.
				final boolean unfavorite = haveFavorited;
				new Thread(new Runnable() {
					public void run() {
						final boolean done = unfavorite ? api.unfavoriteSource(sourceId) : api.favoriteSource(sourceId);
						runOnUiThread(new Runnable() {
							public void run() {
								if (unfavorite) {
									// On success the flag is toggled and the button image is set
									// to match the new state. On failure neither changes, so the
									// button keeps showing the old state.
									if (done) {
										haveFavorited = haveFavorited ? false : true;
										v.setBackgroundResource(R.drawable.button_favorite_text);
										Toast.makeText(Source.this, R.string.unfavorited, Toast.LENGTH_SHORT).show();
									}else{
										Toast.makeText(Source.this, R.string.unfav_failed, Toast.LENGTH_SHORT).show();
									}
								}else{
									if (done) {
										haveFavorited = haveFavorited ? false : true;
										v.setBackgroundResource(R.drawable.button_favorite_text_light);
										Toast.makeText(Source.this, R.string.favorited, Toast.LENGTH_SHORT).show();
									}else{
										Toast.makeText(Source.this, R.string.fav_failed, Toast.LENGTH_SHORT).show();
									}
								}
							}
						});
					}
				}).start();
			}
		});
		
		Button moreArticle = (Button) findViewById(R.id.topic_more_article_button);
		// The more button is hidden when the API reports no network, though its click handler is
		// still set below.
		if (!api.isNetworkable()) {
			moreArticle.setVisibility(View.GONE);
		}
		moreArticle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showDialog(LOADING_DIALOG);
				new Thread(new Runnable() {
					public void run() {
						String minId = "";
						try{
							// If sourceArticles is null or empty, the lookup throws and minId
							// stays "". Otherwise it is the id of the last loaded article; if that
							// id is "905", then "905" is sent as minId.
							minId = sourceArticles.get(sourceArticles.size() - 1).getId();
						}catch (Exception e) {}
						// moreArticles is replaced on each request, not appended;
						// moreArticleHandler merges it into sourceArticles.
						moreArticles = api.getArticlesOfSource(sourceId, minId, "0");
						moreArticleHandler.sendEmptyMessage(0);
					}
				}).start();
				
			}
		});

		// The loading dialog covers the initial fetch, and handler dismisses it.
		showDialog(LOADING_DIALOG);
		new Thread(new Runnable() {
			public void run() {
				source = api.getSource(sourceId);
				sourceArticles = api.getArticlesOfSource(sourceId, "", "");
				haveFavorited = api.isFavoritedSource(sourceId);
				handler.sendEmptyMessage(0);
			}
		}).start();
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			ScrollView topicPart = (ScrollView) findViewById(R.id.topic_part);
			topicPart.setVisibility(View.VISIBLE);
			try{
				// Any exception from dismissDialog is ignored so that the screen still fills.
				dismissDialog(LOADING_DIALOG);
			} catch(Exception e) {} 
			
			ImageView topicImg = (ImageView) findViewById(R.id.topic_img);
			TextView topicName = (TextView) findViewById(R.id.topic_name);
			// getSource must have returned a non-null source here. sourceArticles may be null,
			// which displayMoreArticles checks.
			topicName.setText(source.getName());
			imageDownloader.download(ZhiYueAPI.generateImageUrl(source.getImageId(), "1"), topicImg);

			// The background now follows the server's answer, whatever the extra suggested
			// earlier.
			if (haveFavorited) {
				favoriteButton.setBackgroundResource(R.drawable.button_favorite_text_light);
			}else{
				favoriteButton.setBackgroundResource(R.drawable.button_favorite_text);
			}
			
			displayMoreArticles();
		}
	};
	
	private Handler moreArticleHandler = new Handler() {
		public void handleMessage(Message msg) {
			try{
				dismissDialog(LOADING_DIALOG);
			} catch(Exception e) {} 
			// 增加更多文章
			LinearLayout relateContainer = (LinearLayout) findViewById(R.id.article_reading_more_article_container);
			// Appending before the rows are built keeps the last element current for the next page
			// request. Only the new page's rows are added, after the rows already shown.
			sourceArticles.addAll(moreArticles);
			for (final VoArticleDetail relateArticle : moreArticles) {
				View convertView = mInflater.inflate(R.layout.topic_article_list_item, null);
				ViewHolder holder = new ViewHolder();
				holder.articleTitle = (TextView) convertView.findViewById(R.id.topic_article_list_article_title);
				holder.articleDate = (TextView) convertView.findViewById(R.id.topic_article_list_article_date);
				holder.sourceName = (TextView) convertView.findViewById(R.id.topic_article_list_source_name);
				
				holder.articleTitle.setText(relateArticle.getTitle());
				// getArticleTime is in seconds, as a long, so large times do not overflow. For
				// example, 1,300,000,000 s becomes 1,300,000,000,000 ms.
				Date articleDate = new Date(relateArticle.getArticleTime() * 1000);
				// The date is formatted with the device's default time zone and locale.
				holder.articleDate.setText(new SimpleDateFormat("yyyy-MM-dd").format(articleDate));
				// Each article must carry a non-null source to supply this name.
				holder.sourceName.setText(relateArticle.getSource().getName());
				final String relateArticleId = relateArticle.getId();
				convertView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Source.this, ArticleReading.class);
						Bundle bundle = new Bundle();
						bundle.putString("articleId", relateArticleId);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
				relateContainer.addView(convertView);
			}
		}
	};
	
	/**
	 * Groups a row's three text views while that row is filled. It is not stored as a view tag, so
	 * each view is looked up once per row.
	 */
	static class ViewHolder {
		TextView articleTitle;
		TextView articleDate;
		TextView sourceName;
	}
	
	public void displayMoreArticles() {
		if (sourceArticles != null) {
			TextView relateCount = (TextView) findViewById(R.id.article_reading_more_article_count);
			// The count shown is source.getCount() from the server, not the number of loaded rows,
			// so it stays the same as pages are appended.
			relateCount.setText(String.valueOf(source.getCount()));
			LinearLayout relateContainer = (LinearLayout) findViewById(R.id.article_reading_more_article_container);
			relateContainer.setVisibility(View.VISIBLE);
			// Called from handler after the initial load. Rows are added without clearing the
			// container, so each further call would add the whole list again.
			for (final VoArticleDetail relateArticle : sourceArticles) {
				View convertView = mInflater.inflate(R.layout.topic_article_list_item, null);
				ViewHolder holder = new ViewHolder();
				holder.articleTitle = (TextView) convertView.findViewById(R.id.topic_article_list_article_title);
				holder.articleDate = (TextView) convertView.findViewById(R.id.topic_article_list_article_date);
				holder.sourceName = (TextView) convertView.findViewById(R.id.topic_article_list_source_name);
				
				holder.articleTitle.setText(relateArticle.getTitle());
				Date articleDate = new Date(relateArticle.getArticleTime() * 1000);
				holder.articleDate.setText(new SimpleDateFormat("yyyy-MM-dd").format(articleDate));
				holder.sourceName.setText(relateArticle.getSource().getName());
				final String relateArticleId = relateArticle.getId();
				convertView.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(Source.this, ArticleReading.class);
						Bundle bundle = new Bundle();
						bundle.putString("articleId", relateArticleId);
						intent.putExtras(bundle);
						startActivity(intent);
					}
				});
				relateContainer.addView(convertView);
			}
		}
	}
	
	private final int LOADING_DIALOG = 1;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			// Only LOADING_DIALOG gets a progress dialog with the Loading text; any other id
			// returns null.
			case LOADING_DIALOG:
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getResources().getText(R.string.Loading));
				break;
			default:
				break;
		}
		return dialog;
	}
}
