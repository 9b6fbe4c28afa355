/*
 * Shows a list of topics that the caller passes in as one encoded string, with a thumbnail and a
 * favorite toggle on each row. onCreate wires the search box and back button, parses the
 * "shakedTopics" extra into VoTopic objects, then posts a message so the handler builds the rows
 * after onCreate returns. An empty result shows an error toast and closes the screen. Thumbnails
 * go through downloadingImage, which starts the first three downloads at once, queues the rest in
 * downloadingImageUrls and starts one queued entry per completion. Star toggles call the favorite
 * API on a worker thread and report back on the UI thread.
 */
package com.dormevio.android.zhiyue.sport;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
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
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dormevio.android.util.ImageDownloader;
import com.dormevio.android.zhiyue.sport.data.VoTopic;
import com.dormevio.android.zhiyue.sport.data.ZhiYueAPI;

import java.util.ArrayList;
import java.util.LinkedList;

public class ShakedTopicsGroup extends Activity {

	/**
	 * Kept in call order: the front entries are the downloads in flight and the rest wait their
	 * turn; completions remove entries by URL.
	 */
	LinkedList<UrlAndImageView> downloadingImageUrls;
	
	private class UrlAndImageView {
		String url;
		ImageView view;
		public UrlAndImageView(String u, ImageView v) {
			url = u;
			view = v;
		}
		public String getUrl() {
			return url;
		}
		public ImageView getView() {
			return view;
		}
	}
	
	private LayoutInflater mInflater;
	private Button backButton;
	private LinearLayout topicsContainer;
	private Toast singleToast;
	
	private ImageDownloader imageDownloader;
	private ZhiYueAPI api;
	
	private ArrayList<VoTopic> topics;
	private EditText searchText;
	/**
	 * Starts as a no-op and is replaced by each of the first three downloadingImage calls. Queued
	 * downloads are started with whichever listener this field holds at completion time.
	 */
	ImageDownloader.OnImageDownloadCompleteListener l;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_group);
		imageDownloader = new ImageDownloader(this);
		api = new ZhiYueAPI(this);
		mInflater = LayoutInflater.from(this);
		topics = new ArrayList<VoTopic>();
		downloadingImageUrls = new LinkedList<UrlAndImageView>();
		l = new ImageDownloader.OnImageDownloadCompleteListener() {
			@Override
			public void onImageDownloadCompleted(String imageUrl, Bitmap bitmap) {
			}
		};
		// One toast is reused for every message, so new text replaces what is shown instead of
		// stacking separate toasts.
		singleToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		
		topicsContainer = (LinearLayout) findViewById(R.id.sub_group_topics_container);
		backButton = (Button) findViewById(R.id.back_button);
		searchText = (EditText) findViewById(R.id.sub_group_search_query);
		searchText.setOnEditorActionListener(new OnEditorActionListener() {
			// IME_NULL is the action id reported for the Enter key, so Enter opens the search with
			// the trimmed query. The field is cleared before leaving, and returning false leaves
			// the key to default handling as well.
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// 按回车后跳转到搜索页面
				if (actionId == EditorInfo.IME_NULL) {
					Intent intent = new Intent(ShakedTopicsGroup.this, Search.class);
					intent.putExtra("query", searchText.getText().toString().trim());
					v.setText(null);
					startActivity(intent);
				}
                return false;
            }
		});
		searchText.setOnFocusChangeListener(new OnFocusChangeListener(){
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The hint is hidden while the field has focus and restored when focus leaves.
				if (hasFocus) {
					searchText.setHint("");
				}else{
					searchText.setHint(R.string.search);
				}
			}
		});
		backButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		// The extra must be present, because split is called on it directly. Entries are separated
		// by ":" and fields by ",". For example, "17,Foo%20Bar,88,1" gives id 17, name "Foo Bar"
		// after Uri.decode, image id 88, and starred. Entries of five characters or fewer are
		// skipped, such as the empty one left by a trailing ":".
		String shakedTopics = getIntent().getExtras().getString("shakedTopics");
		String[] topicsArray = shakedTopics.split(":");
		for (String topicStr : topicsArray) {
			if (topicStr.length() > 5) {
				String[] topicItem = topicStr.split(",");
				VoTopic topic = new VoTopic();
				topic.setId(topicItem[0]);
				topic.setName(Uri.decode(topicItem[1]));
				topic.setImageId(topicItem[2]);
				// Each kept entry needs at least four fields, and only "1" in the fourth field
				// marks the topic starred.
				if (topicItem[3].equals("1")){
					topic.setStar(true);
				}else{
					topic.setStar(false);
				}
				topics.add(topic);
			}
		}
		// The handler was created on the UI thread, so this message is handled on that thread
		// after onCreate returns.
		handler.sendEmptyMessage(0);
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try{
				// dismissDialog throws if the loading dialog was never shown, as on this path, so
				// the exception is swallowed.
				dismissDialog(LOADING_DIALOG);
			} catch(Exception e) {} 
			
			if (topics == null || topics.size() == 0) {
				singleToast.setText(R.string.ErrorNoSubGroup);
				singleToast.show();
				finish();
			}else{
				addTopics(topics);
			}
		}
	};
	
	private void addTopics(ArrayList<VoTopic> theTopics) {
		for (final VoTopic topic : theTopics) {
			final LinearLayout topicLayout = (LinearLayout) mInflater.inflate(R.layout.discovery_more_list_item, null);
			ImageView topicImg = (ImageView) topicLayout.findViewById(R.id.discover_more_img);
			TextView topicName = (TextView) topicLayout.findViewById(R.id.discover_more_title);
			ToggleButton topicIsStar = (ToggleButton) topicLayout.findViewById(R.id.discover_more_star);
			
			topicImg.setTag(R.id.tag_need_corner_bitmap, getString(R.string.cornered));
			// The thumbnail size is 45 dp converted to pixels and stored as a string. For example,
			// density 1.5 gives "67", because the cast truncates 67.5.
			topicImg.setTag(R.id.tag_image_width, Integer.toString((int)(45 * ImageDownloader.metrics.density)));
			topicImg.setTag(R.id.tag_image_height, Integer.toString((int)(45 * ImageDownloader.metrics.density)));
			// The size "2" URL is stored on the view as a tag, and the same URL is handed to the
			// download queue.
			topicImg.setTag(R.id.tag_favrecent_imageurl, ZhiYueAPI.generateImageUrl(topic.getImageId(), "2"));
			downloadingImage(ZhiYueAPI.generateImageUrl(topic.getImageId(), "2"), topicImg);
			topicName.setText(topic.getName());
			
			if (topic.isStar()) {
				topicIsStar.setChecked(true);
			}else{
				topicIsStar.setChecked(false);
			}
			topicIsStar.setOnClickListener(new OnClickListener() {
				public void onClick(final View v) {
					// The toggle has already flipped by the time onClick runs. The server call runs
					// on a worker thread; if it fails, the toggle is flipped back on the UI thread
					// so the star matches the server state.
					final boolean favorite = ((ToggleButton) v).isChecked();
					new Thread(new Runnable() {
						public void run() {
							final boolean done = favorite ? api.favoriteTopic(topic.getId()) : api.unfavoriteTopic(topic.getId());
							runOnUiThread(new Runnable() {
								public void run() {
									if (favorite) {
										if (done) {
									        singleToast.setText(R.string.favorited);
									        singleToast.show();
										} else {
											((ToggleButton)v).setChecked(false);
									        singleToast.setText(R.string.fav_failed);
									        singleToast.show();
										}
									} else {
										if (done) {
								            singleToast.setText(R.string.unfavorited);
								            singleToast.show();
										} else {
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
				public void onClick(View v) {
					Intent intent = new Intent(ShakedTopicsGroup.this, Topic.class);
					Bundle bundle = new Bundle();
					bundle.putString("topicId", topic.getId());
					bundle.putString("topicName", topic.getName());
					bundle.putString("topicImageId", topic.getImageId());
					intent.putExtras(bundle);
					startActivity(intent);
				}
			});
			
			topicsContainer.addView(topicLayout);
		}
	}

	private final int LOADING_DIALOG = 1;
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
			case LOADING_DIALOG:
				dialog = new ProgressDialog(this);
				((ProgressDialog)dialog).setMessage(getResources().getText(R.string.Loading));
				break;
			default:
				break;
		}
		return dialog;
	}
	
	@Override
	protected void onDestroy() {
		// After the queue is cleared, later completions match nothing and find fewer than three
		// entries, so no queued download starts once the screen is gone.
		downloadingImageUrls.clear();
		super.onDestroy();
		System.gc();
	}
	
	/**
	 * The first three calls start downloading right away. Later calls are only queued. Each
	 * completion removes the first entry with a matching URL and starts the first queued entry,
	 * the one after the two still downloading. Duplicate URLs therefore each need their own
	 * completion.
	 */
	private void downloadingImage(String url, ImageView imageView) {
		if (downloadingImageUrls.size() < 3) {
			downloadingImageUrls.add(new UrlAndImageView(url, imageView));
			l = new ImageDownloader.OnImageDownloadCompleteListener() {
				@Override
				public void onImageDownloadCompleted(String imageUrl, Bitmap bitmap) {
					for (int i = 0; i < downloadingImageUrls.size(); i++) {
						if (downloadingImageUrls.get(i).getUrl().equals(imageUrl)) {
							downloadingImageUrls.remove(i);
							break;
						}
					}
					if (downloadingImageUrls.size() > 2) {
						// Index 2 is started with l as it stands now, so a download that began
						// from the queue also starts the next one when it completes.
						imageDownloader.downloadWithoutCheck(downloadingImageUrls.get(2).getUrl(), downloadingImageUrls.get(2).getView(), l);
					}
				}
			};
			imageDownloader.downloadWithoutCheck(url, imageView, l);
		}else{
			downloadingImageUrls.add(new UrlAndImageView(url, imageView));
		}
	}
	
}
