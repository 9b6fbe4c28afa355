/*
 * Runs a keyword search using the launching intent's SearchManager.QUERY extra and lists the
 * matching topics as rows in a scroll view. Each network call runs on a new background thread
 * while a progress dialog is shown. The thread stores its result in a field and posts an empty
 * message to a Handler, which dismisses the dialog and builds views on the UI thread. handler
 * draws the first page, and the "more topic" button fetches further topics, which moreTopicHandler
 * appends. Each topic row has a star toggle that favorites or unfavorites the topic, and clicking
 * the row opens Topic with the topic's id.
 */
package com.dormevio.android.zhiyue.sport;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dormevio.android.util.ImageDownloader;
import com.dormevio.android.zhiyue.sport.data.VoArticleDetail;
import com.dormevio.android.zhiyue.sport.data.VoSearchResult;
import com.dormevio.android.zhiyue.sport.data.VoTopic;
import com.dormevio.android.zhiyue.sport.data.ZhiYueAPI;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class Search extends Activity {
	protected ZhiYueAPI api;
	private LayoutInflater mInflater;
	private ImageDownloader imageDownloader;
	private Toast singleToast;
	
	/**
	 * Written by the search thread and read by the handlers; it is null after a failed search.
	 * moreTopicHandler appends to its topic list, so that list's size is the offset for the next
	 * "more" request.
	 */
	private VoSearchResult results;
	/**
	 * Written by the more-topics thread just before moreTopicHandler is messaged; null means the
	 * request returned nothing.
	 */
	private ArrayList<VoTopic> moreTopics;
	private ArrayList<VoArticleDetail> moreArticles;
	
	/**
	 * Set from the intent query in onCreate, and reused by each "more" request so that later pages
	 * match the same keyword.
	 */
	private String searchKeyword = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);
		
		this.api = new ZhiYueAPI(this);
		this.mInflater = LayoutInflater.from(Search.this);
		this.imageDownloader = new ImageDownloader(Search.this);
		// One toast is shared and updated with setText, so a new message replaces the visible one
		// instead of queuing behind it.
		this.singleToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		
		Button backButton = (Button) this.findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Button moreTopic = (Button) this.findViewById(R.id.search_more_topic);
		moreTopic.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// showDialog with this id goes through onCreateDialog, which builds the
				// ProgressDialog; the handler dismisses it when the thread finishes.
				showDialog(LOADING_DIALOG);
				new Thread(new Runnable(){
					@Override
					public void run() {
						// The offset is the number of topics already held. For example, after a
						// first page of 5 topics this asks for topics from index 5 onward. handler
						// makes this button visible only when the first search returned at least 5
						// topics.
						moreTopics = api.searchMoreTopics(searchKeyword, results.getTopic().getTopics().size());
						moreTopicHandler.sendEmptyMessage(0);
					}
				}).start();
			}
		});
		
		Intent intent = getIntent();
		// Both branches do the same work (read the query, show the dialog, start the search
		// thread), so the intent's action does not change behaviour.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			final String query = intent.getStringExtra(SearchManager.QUERY);
			showDialog(LOADING_DIALOG);
			searchKeyword = query;
			
			new Thread(new Runnable(){
				@Override
				public void run() {
					// Runs off the UI thread; the empty message hands control back to the UI
					// thread, where handler reads results.
					results = api.search(searchKeyword);
					handler.sendEmptyMessage(0);
				}
			}).start();
		}else {
			final String query = intent.getStringExtra(SearchManager.QUERY);
			showDialog(LOADING_DIALOG);
			searchKeyword = query;
			
			new Thread(new Runnable(){
				@Override
				public void run() {
					results = api.search(searchKeyword);
					handler.sendEmptyMessage(0);
				}
			}).start();
		}
	}
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
	}

	/**
	 * Runs on the UI thread after the first search. It replaces the topic rows with those in
	 * results, or shows an error toast or the no-results text.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// dismissDialog throws if no dialog with this id has been shown, so the exception is
			// swallowed and rendering continues.
			try{
				dismissDialog(LOADING_DIALOG);
			}catch(Exception e){}
			
			// A null result only shows the error toast and leaves the layout as it was.
			if(results == null){
				singleToast.setText(R.string.ErrorNoContent);
				singleToast.show();
			}else{
				TextView textNoResults = (TextView) findViewById(R.id.search_no_results);
				// With zero topics, only the no-results text is shown; the result container's
				// visibility is not changed.
				if(results.getTopic().getTopics().size() < 1){
					textNoResults.setVisibility(View.VISIBLE);
				}else{
					textNoResults.setVisibility(View.GONE);
					
					// Five or more topics are treated as a full page, which may have a next page.
					// The check after the loop hides the button again when fewer than 5 came back.
					if(results.getTopic().getTopics().size() >= 5)
						findViewById(R.id.search_more_topic).setVisibility(View.VISIBLE);
					
					ScrollView searchResultContainer = (ScrollView) findViewById(R.id.search_result_container);
					searchResultContainer.setVisibility(View.VISIBLE);
					
					LinearLayout searchTopicContainer = (LinearLayout) findViewById(R.id.search_topic_container);
					// Cleared first so that a repeated message does not add the same rows twice.
					searchTopicContainer.removeAllViews();
					ArrayList<VoTopic> resultTopics = results.getTopic().getTopics();
					if (resultTopics != null && resultTopics.size() > 0)
					for (final VoTopic topic : resultTopics) {
						ViewHolder holder;
						View convertView = mInflater.inflate(R.layout.favorite_list_item, null);
						holder = new ViewHolder();
						holder.favoriteCount = (TextView)convertView.findViewById(R.id.favorite_list_item_count);
						holder.favoriteText = (TextView)convertView.findViewById(R.id.favorite_list_item_name);
						holder.favoriteImg = (ImageView)convertView.findViewById(R.id.favorite_list_item_img);
						holder.favoriteImg.setTag(R.id.tag_need_corner_bitmap, getString(R.string.cornered));
						
						ToggleButton topicIsStar = (ToggleButton)convertView.findViewById(R.id.favorite_list_item_star);
						imageDownloader.download(ZhiYueAPI.generateImageUrl(topic.getImageId(), "2"), holder.favoriteImg);
						holder.favoriteCount.setText(String.valueOf(topic.getCount()));
						holder.favoriteText.setText(topic.getName());
						// The toggle starts out matching the topic's current star state from the
						// search result.
						if (topic.isStar())
							topicIsStar.setChecked(true);
						else topicIsStar.setChecked(false);
						
						topicIsStar.setOnClickListener(new View.OnClickListener(){
							public void onClick(final View v){
								
								// isChecked already reflects the new state after the click. The request
								// runs on a worker thread; on API failure the toggle is reverted on the
								// UI thread so it matches the server.
								final boolean favorite = ((ToggleButton) v).isChecked();
								new Thread(new Runnable() {
									public void run() {
										// favorite picks the call: true calls favoriteTopic and
										// false calls unfavoriteTopic. Each returns whether the
										// change succeeded, which decides the toast and whether
										// the toggle is reverted.
										final boolean done = favorite ? api.favoriteTopic(topic.getId()) : api.unfavoriteTopic(topic.getId());
										runOnUiThread(new Runnable() {
											public void run() {
												if (favorite)
												{
													if (done) {
														singleToast.setText(R.string.favorited);
														singleToast.show();
													} else {
														((ToggleButton) v).setChecked(false);
														singleToast.setText(R.string.fav_failed);
														singleToast.show();
													}
												} else {
													if (done) {
														singleToast.setText(R.string.unfavorited);
														singleToast.show();
													} else {
														((ToggleButton) v).setChecked(true);
														singleToast.setText(R.string.unfav_failed);
														singleToast.show();
													}
												}
											}
										});
									}
								}).start();
							}
						});
						
						// Copied into a final local so that the row's click listener can capture
						// the id.
						final String topicId = topic.getId();
						convertView.setOnClickListener(new View.OnClickListener(){
							public void onClick(View v){
								Intent intent = new Intent(Search.this, Topic.class);
								Bundle bundle = new Bundle();
								bundle.putString("topicId", topicId);
								intent.putExtras(bundle);
								startActivity(intent);
							}
						});
						searchTopicContainer.addView(convertView);
					}
					
					// Uses INVISIBLE, which keeps the button's space; moreTopicHandler uses GONE,
					// which removes it from the layout.
					if(resultTopics.size() < 5){
						((Button)findViewById(R.id.search_more_topic)).setVisibility(View.INVISIBLE);
					}
				}
			}
		}
	};

	static class ViewHolder {
		ImageView favoriteImg;
		TextView favoriteCount;
		TextView favoriteText;
		int position;
	}
	
	
	/**
	 * Handles the result of a "more" request. It appends the fetched topics to results and adds
	 * rows for them under the existing ones, building each row the same way as handler but without
	 * clearing the container first.
	 */
	private Handler moreTopicHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try{
				dismissDialog(LOADING_DIALOG);
			}catch(Exception e){}
			
			if(moreTopics != null){
				// Appending grows the offset used by the next "more" request; for example, 5
				// first-page topics plus 5 fetched makes the next request start at 10.
				results.getTopic().getTopics().addAll(moreTopics);
				
				LinearLayout searchTopicContainer = (LinearLayout) findViewById(R.id.search_topic_container);
				ArrayList<VoTopic> resultTopics = moreTopics;
				if (resultTopics != null && resultTopics.size() > 0) {
				for (final VoTopic topic : resultTopics) {
					ViewHolder holder;
					View convertView = mInflater.inflate(R.layout.favorite_list_item, null);
					holder = new ViewHolder();
					holder.favoriteCount = (TextView)convertView.findViewById(R.id.favorite_list_item_count);
					holder.favoriteText = (TextView)convertView.findViewById(R.id.favorite_list_item_name);
					holder.favoriteImg = (ImageView)convertView.findViewById(R.id.favorite_list_item_img);
					holder.favoriteImg.setTag(R.id.tag_need_corner_bitmap, getString(R.string.cornered));
					
					ToggleButton topicIsStar = (ToggleButton)convertView.findViewById(R.id.favorite_list_item_star);
					imageDownloader.download(ZhiYueAPI.generateImageUrl(topic.getImageId(), "2"), holder.favoriteImg);
					holder.favoriteCount.setText(String.valueOf(topic.getCount()));
					holder.favoriteText.setText(topic.getName());
					if (topic.isStar())
						topicIsStar.setChecked(true);
					else topicIsStar.setChecked(false);
					
					topicIsStar.setOnClickListener(new View.OnClickListener(){
						public void onClick(final View v){
							final boolean favorite = ((ToggleButton) v).isChecked();
							new Thread(new Runnable() {
								public void run() {
									final boolean done = favorite ? api.favoriteTopic(topic.getId()) : api.unfavoriteTopic(topic.getId());
									runOnUiThread(new Runnable() {
										public void run() {
											if (favorite)
											{
												if (done) {
													singleToast.setText(R.string.favorited);
													singleToast.show();
												} else {
													((ToggleButton) v).setChecked(false);
													singleToast.setText(R.string.fav_failed);
													singleToast.show();
												}
											} else {
												if (done) {
													singleToast.setText(R.string.unfavorited);
													singleToast.show();
												} else {
													((ToggleButton) v).setChecked(true);
													singleToast.setText(R.string.unfav_failed);
													singleToast.show();
												}
											}
										}
									});
								}
							}).start();
						}
					});
					
					final String topicId = topic.getId();
					convertView.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v){
							Intent intent = new Intent(Search.this, Topic.class);
							Bundle bundle = new Bundle();
							bundle.putString("topicId", topicId);
							intent.putExtras(bundle);
							startActivity(intent);
						}
					});
					searchTopicContainer.addView(convertView);
				}
				
				// Fewer than 5 new topics means no further page is expected, so the button is
				// removed from the layout.
				if(moreTopics.size() < 5){
					((Button)findViewById(R.id.search_more_topic)).setVisibility(View.GONE);
				}
				}
			}
		}
	};
	
	static class ArticleViewHolder{
		TextView articleTitle;
		TextView articleDate;
		TextView sourceName;
	}
	
	
	/**
	 * Builds one row per article, showing the title, a yyyy-MM-dd date and the source name, with a
	 * click that opens ArticleReading using the article's id.
	 */
	private Handler moreArticleHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			try{
				dismissDialog(LOADING_DIALOG);
			}catch(Exception e){}
			
			if(moreArticles != null && moreArticles.size() > 0){
				for (final VoArticleDetail article : moreArticles) {
					View articleView = mInflater.inflate(R.layout.topic_article_list_item, null);
					
					ArticleViewHolder holder = new ArticleViewHolder();
					holder.articleTitle = (TextView)articleView.findViewById(R.id.topic_article_list_article_title);
					holder.articleDate = (TextView)articleView.findViewById(R.id.topic_article_list_article_date);
					holder.sourceName = (TextView)articleView.findViewById(R.id.topic_article_list_source_name);
					
					holder.articleTitle.setText(article.getTitle());
					// The article time is in seconds; multiplying by 1000L converts it to
					// milliseconds in long arithmetic, so large values cannot overflow int.
					Date articleDate = new Date(article.getArticleTime() * 1000L);
					holder.articleDate.setText(new SimpleDateFormat("yyyy-MM-dd").format(articleDate));
					holder.sourceName.setText(article.getSource().getName());
					
					final String articleId = article.getId();
					articleView.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(Search.this, ArticleReading.class);
					        Bundle bundle = new Bundle();
					        bundle.putString("articleId", articleId);
					        intent.putExtras(bundle);
							startActivity(intent);
						}
					});
				}
			}
		}
	};
	
	/**
	 * The dialog id shared by showDialog, dismissDialog and onCreateDialog.
	 */
	private final int LOADING_DIALOG = 1;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog result = null;
		// Any id other than LOADING_DIALOG returns null, so no dialog is created for it.
		switch (id) {
		case LOADING_DIALOG:
			result = new ProgressDialog(this);
			((ProgressDialog) result).setMessage(getString(R.string.searching_wait));
			break;
		}
		return result;
	}
}
