/*
 * Shows the sub-topics of the topic whose id arrives in the "topicId" extra, as rows built by hand
 * inside a LinearLayout. The first page and each further page are fetched on worker threads and
 * handed to Handlers, which add the rows on the UI thread; an empty first page shows a toast and
 * closes the screen. Each row sends its image through a small download queue, lets the user
 * favorite or unfavorite the topic, and opens the topic screen for a result. Every confirmed
 * favorite change is appended to favoritedTopics and set as this activity's result for the caller.
 */
package com.dormevio.android.zhiyue.libproject;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dormevio.android.util.ImageDownloader;
import com.dormevio.android.zhiyue.libproject.data.VoTopic;
import com.dormevio.android.zhiyue.libproject.data.ZhiYueAPI;

import java.util.ArrayList;
import java.util.LinkedList;

public class SubGroup extends Activity
{
	/**
	 * Request code for starting Topic, checked again in onActivityResult to recognize its answer.
	 */
	public static final int ACTIVITY_REQUESTCODE_TOPICS = 1;
	
	/**
	 * One Toast is reused for every message, so a new message replaces the text of the shown one
	 * instead of stacking toasts.
	 */
	private Toast singleToast;
	
	private Button backButton;
	private EditText searchText;
	private LinearLayout topicsContainer;
	private LinearLayout checkMoreTopics;
	
	private LayoutInflater mInflater;
	private ZhiYueAPI api;
	
	/**
	 * Every topic shown so far, in the same order as the rows in topicsContainer; onActivityResult
	 * relies on that order to find a row by index. Null until the first fetch returns.
	 */
	private ArrayList<VoTopic> topics;
	/**
	 * Last page fetched by the more button, written on the worker thread and read by
	 * moreTopicsHandler once its message arrives.
	 */
	private ArrayList<VoTopic> moreTopics;
	/** Set while a "more" page is being fetched, so a second tap waits for it. */
	private boolean loadingMore = false;
	private String topicId = "";
	/**
	 * Running record of favorite changes as "id,true;" or "id,false;" entries, e.g. favoriting
	 * then unfavoriting topic 7 gives "7,true;7,false;"; it is never cleared, so later entries for
	 * an id follow earlier ones.
	 */
	private String favoritedTopics = "";
	
	/**
	 * Listener handed to each started download; downloadingImage replaces it every time a download
	 * starts.
	 */
	ImageDownloader.OnImageDownloadCompleteListener imageDownloadCompleteListener;
	private ImageDownloader imageDownloader;
	private DiscoveryTopicsAdapter subGroupAdapter;

	/**
	 * Image requests in arrival order; entries near the front have been started and later ones
	 * wait their turn.
	 */
	LinkedList<UrlAndImageView> downloadingImageUrls;

	/**
	 * Receives the first page; it is created with the activity on the UI thread, so its messages
	 * run there and may touch views.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any failure to dismiss is swallowed so the result is still handled.
			try{ dismissDialog(LOADING_DIALOG); }catch(Exception e) {}
			// A null or empty first page ends the screen with a message instead of showing an
			// empty list.
			if(topics == null || topics.size() == 0) {
				singleToast.setText(R.string.ErrorNoSubGroup);
				singleToast.show();
				SubGroup.this.finish();
			} else {
				addTopics(topics);
			}
		}
	};

	private Handler moreTopicsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try{ dismissDialog(LOADING_DIALOG); }catch(Exception e) {}
			// Cleared first, so the more button works again even when the page came back null.
			loadingMore = false;
			if(moreTopics != null) {
				// Rows are added before the page joins topics, keeping row i matched with
				// topics.get(i).
				addTopics(moreTopics);
				topics.addAll(moreTopics);
			}
		}
	};
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_group);
		
		imageDownloader = new ImageDownloader(this);
		
		api = new ZhiYueAPI(this);
		mInflater = LayoutInflater.from(this);

		downloadingImageUrls = new LinkedList<UrlAndImageView>();
		// Placeholder that does nothing until downloadingImage installs a working listener.
		imageDownloadCompleteListener = new ImageDownloader.OnImageDownloadCompleteListener() {
			@Override
			public void onImageDownloadCompleted(String imageUrl, Bitmap bitmap) { }
		};

		singleToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		
		topicsContainer = (LinearLayout)findViewById(R.id.sub_group_topics_container);
		
		checkMoreTopics = (LinearLayout)findViewById(R.id.sub_group_check_moretopics);
		
		backButton = (Button)findViewById(R.id.back_button);
		
		searchText = (EditText)findViewById(R.id.sub_group_search_query);
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_NULL is the action id reported for the Enter key rather than an IME action
				// button; the trimmed query goes to Search and the field is emptied.
				if (actionId == EditorInfo.IME_NULL){
					Intent searchIntent = new Intent(SubGroup.this, Search.class);
					searchIntent.putExtra("query", searchText.getText().toString().trim());
					v.setText(null);
					startActivity(searchIntent);
				}
				// Returning false leaves the event unconsumed, so the default handling still runs.
				return false;
			}
		});

		searchText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The hint is hidden while the field has focus and restored when it loses focus.
				if(hasFocus) {
					searchText.setHint("");
				} else {
					searchText.setHint(R.string.search);
				}
			}
		});

		checkMoreTopics.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A tap before the first page has arrived, or while another page is loading, is
				// ignored.
				if(topics == null || loadingMore) return;
				loadingMore = true;
				showDialog(LOADING_DIALOG);
				new Thread(new Runnable(){
					public void run(){
						// The offset is the number of topics already loaded, e.g. 20 rows loaded
						// asks for the page starting at 20.
						String offset = topics.size() + "";
						moreTopics = api.getDiscoverSub(topicId, offset);
						moreTopicsHandler.sendEmptyMessage(0);
					}
				}).start();
			}
		});
		
		backButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				SubGroup.this.finish();
			}
		});
		
		// The same topicId is reused by every later more request.
		topicId = getIntent().getStringExtra("topicId");
		showDialog(LOADING_DIALOG);
		new Thread(new Runnable() {
			@Override
			public void run() {
				// An empty offset asks for the first page.
				topics = api.getDiscoverSub(topicId, "");
				handler.sendEmptyMessage(0);
			}
		}).start();
		
	}
	
	/**
	 * Inflates one row per topic and appends it to topicsContainer in list order; callers add the
	 * same topics to topics in that order so indexes stay aligned.
	 */
	private void addTopics(ArrayList<VoTopic> theTopics)
	{
		for(final VoTopic topic:theTopics) {
			final LinearLayout topicLayout = (LinearLayout) mInflater.inflate(R.layout.discovery_more_list_item, null);
			ImageView topicImg = (ImageView)topicLayout.findViewById(R.id.discover_more_img);
			TextView topicName = (TextView)topicLayout.findViewById(R.id.discover_more_title);
			ToggleButton topicIsStar = (ToggleButton)topicLayout.findViewById(R.id.discover_more_star);
			topicImg.setTag(R.id.tag_need_corner_bitmap, getString(R.string.cornered));
			// The image is requested at 45 density-independent pixels, truncated to whole pixels
			// and stored as text, e.g. density 1.5 gives "67".
			topicImg.setTag(R.id.tag_image_width, (int)(ImageDownloader.metrics.density*45) + "");
			topicImg.setTag(R.id.tag_image_height, (int)(ImageDownloader.metrics.density*45) + "");
			topicImg.setTag(R.id.tag_favrecent_imageurl, ZhiYueAPI.generateImageUrl(topic.getImageId(),"2"));
			// Goes through the download queue, so with many rows only a few images load at once.
			downloadingImage(ZhiYueAPI.generateImageUrl(topic.getImageId(),"2"), topicImg);
			
			topicName.setText(topic.getName());
			if(topic.isStar()) {
				topicIsStar.setChecked(true);
			} else {
				topicIsStar.setChecked(false);
			}
			topicIsStar.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					// The request runs on a worker thread; the result is shown back on the UI
					// thread, where a failure sets the toggle back.
					final boolean favorite = ((ToggleButton)v).isChecked();
					new Thread(new Runnable() {
						public void run() {
							// The request is chosen from the toggle's new state, and the returned
							// boolean decides success or rollback.
							final boolean done = favorite ? api.favoriteTopic(topic.getId()) : api.unfavoriteTopic(topic.getId());
							runOnUiThread(new Runnable() {
								public void run() {
									if(favorite) {
										if(done) {
											// Each success records the change and resets the
											// activity result at once, so the caller receives all
											// changes made so far whenever this screen closes.
											favoritedTopics += topic.getId()+",true;";
											Intent intent = getIntent();
											intent.putExtra("favoritedTopics", favoritedTopics);
											setResult(RESULT_OK, intent);
											singleToast.setText(R.string.favorited);
											singleToast.show();
										} else {
											((ToggleButton)v).setChecked(false);
											singleToast.setText(R.string.fav_failed);
											singleToast.show();
										}
									} else {
										if(done) {
											favoritedTopics += topic.getId()+",false;";
											Intent intent = getIntent();
											intent.putExtra("favoritedTopics", favoritedTopics);
											setResult(RESULT_OK, intent);
											singleToast.setText(R.string.unfavorited);
											singleToast.show();
										}else {
											((ToggleButton)v).setChecked(true);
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
			
			topicLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(SubGroup.this, Topic.class);
					Bundle bundle = new Bundle();
					bundle.putString("topicId", topic.getId());
					bundle.putString("topicName", topic.getName());
					bundle.putString("topicImageId", topic.getImageId());
					intent.putExtras(bundle);
					// The topic screen may change the favorite state; its answer comes back
					// through onActivityResult.
					startActivityForResult(intent, ACTIVITY_REQUESTCODE_TOPICS);
				}
			});
			topicsContainer.addView(topicLayout);
		}
	}
	
	/**
	 * Id of the only dialog this activity builds, shared by showDialog, dismissDialog and
	 * onCreateDialog.
	 */
	private final int LOADING_DIALOG = 1;
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
		switch (id) {
			case LOADING_DIALOG:
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getResources().getText(R.string.Loading));
				break;
			default:
				// Any other id yields no dialog.
				dialog = null;
		}
		return dialog;
	}
	
	@Override
	protected void onDestroy() {
		// With the queue emptied, downloads that finish later find no entry and start nothing
		// more.
		downloadingImageUrls.clear();
		super.onDestroy();
	}
	
	// Downloads at most a few images at once; the rest wait in the queue and are started as earlier ones complete
	private void downloadingImage(String url, ImageView view) {
		// With five rows, rows 0 to 2 start at once and rows 3 and 4 wait; when row 0 finishes the
		// list holds rows 1 to 4, so index 2 is row 3, which then starts.
		if(downloadingImageUrls.size() < 3) {
			downloadingImageUrls.add(new UrlAndImageView(url, view));
			// Each start replaces the shared listener. When any download finishes it removes its
			// entry and starts the first queued entry, after the two still downloading.
			imageDownloadCompleteListener = new ImageDownloader.OnImageDownloadCompleteListener() {
				@Override
				public void onImageDownloadCompleted(String imageUrl, Bitmap bitmap) {
					for(int i=0; i<downloadingImageUrls.size(); i++) {
						if(downloadingImageUrls.get(i).getUrl().equals(imageUrl)) {
							// Only the first match is removed, so a url queued twice loses one
							// entry per completion.
							downloadingImageUrls.remove(i);
							break;
						}
					}
					if(downloadingImageUrls.size() > 2) {
						imageDownloader.downloadWithoutCheck(downloadingImageUrls.get(2).getUrl(), downloadingImageUrls.get(2).getView(), imageDownloadCompleteListener);
					}
				}
			};
			imageDownloader.downloadWithoutCheck(url, view, imageDownloadCompleteListener);
		} else {
			downloadingImageUrls.add(new UrlAndImageView(url, view));
		}
	}

	/**
	 * Pairs a queued url with the view that will display its image.
	 */
	private class UrlAndImageView {
		String url;
		ImageView view;

		public UrlAndImageView(String imageUrl, ImageView imageView) {
			url = imageUrl;
			view = imageView;
		}

		public String getUrl() {
			return url;
		}

		public ImageView getView() {
			return view;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only RESULT_OK answers from the topic screen are acted on.
		if(requestCode == ACTIVITY_REQUESTCODE_TOPICS && resultCode == RESULT_OK) {
			String id = data.getStringExtra("topicId");
			boolean favorited = data.getBooleanExtra("favorited", false);
			if(topics != null && topics.size() > 0) {
				for(int i=0; i<topics.size(); i++) {
					// The first topic with the returned id has its toggle set through the row at
					// the same index, and the change joins favoritedTopics before the method
					// returns.
					if(topics.get(i).getId().equals(id)) {
						ToggleButton favImg = (ToggleButton)(topicsContainer.getChildAt(i).findViewById(R.id.discover_more_star));
						favImg.setChecked(favorited);
						favoritedTopics += id+","+favorited+";";
						Intent intent = getIntent();
						intent.putExtra("favoritedTopics", favoritedTopics);
						setResult(RESULT_OK, intent);
						return;
					}
				}
			}
		}
	}
}
