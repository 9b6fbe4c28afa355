/*
 * Lists the sub-topics of one topic, whose id comes from the starting intent, and lets the user
 * open, favorite or unfavorite each one, search, or load more. Each fetch runs on a plain thread
 * under a shared progress dialog and hands back to a Handler, which adds one inflated row per
 * topic to a LinearLayout; rows and the topics list stay in the same order, so a row can be found
 * by index. Every successful favorite change, made here or in an opened Topic screen, is appended
 * to a result string returned with RESULT_OK. Topic images download at most three at a time
 * through a queue.
 */
package com.dormevio.android.zhiyue.sport;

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
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.dormevio.android.util.ImageDownloader;
import com.dormevio.android.zhiyue.sport.data.VoTopic;
import com.dormevio.android.zhiyue.sport.data.ZhiYueAPI;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * 发现—二级话题详情界面
 */
public class SubGroup extends Activity {

	private ZhiYueAPI api;

	private Button backButton;
	private EditText searchText;

	private LayoutInflater mInflater;
	private LinearLayout topicsContainer;
	private LinearLayout checkMoreTopics;
	private ArrayList<VoTopic> topics;
	private ArrayList<VoTopic> moreTopics;

	private String topicId = "";
	private DiscoveryTopicsAdapter subGroupAdapter;
	private ImageDownloader imageDownloader;
	ImageDownloader.OnImageDownloadCompleteListener imageDownloadListener;
	/**
	 * Accumulates entries of the form id,true; or id,false; such as 12,true;7,false; and an id
	 * changed twice appears twice, with the later entry holding the newer state.
	 */
	private String favoritedTopics = "";
	/**
	 * One toast is reused for every message, so new text replaces the text already showing instead
	 * of stacking.
	 */
	private Toast singleToast;
	/**
	 * Image requests in order: entries at indexes 0 to 2 are downloading, and later ones wait.
	 */
	LinkedList<UrlAndImageView> downloadingImageUrls;

	public static final int ACTIVITY_REQUESTCODE_TOPICS = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sub_group);

		imageDownloader = new ImageDownloader(this);
		api = new ZhiYueAPI(this);

		mInflater = LayoutInflater.from(this);

		downloadingImageUrls = new LinkedList<SubGroup.UrlAndImageView>();
		// A do-nothing placeholder; downloadingImage replaces it before any download starts.
		imageDownloadListener = new ImageDownloader.OnImageDownloadCompleteListener() {
			@Override
			public void onImageDownloadCompleted(String url, Bitmap bitmap) {
				return;
			}
		};

		singleToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		topicsContainer = (LinearLayout) findViewById(R.id.sub_group_topics_container);
		checkMoreTopics = (LinearLayout) findViewById(R.id.sub_group_check_moretopics);

		backButton = (Button) findViewById(R.id.back_button);
		searchText = (EditText) findViewById(R.id.sub_group_search_query);
		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				// IME_NULL is what the Enter key reports here; returning false still lets the
				// default handling run.
				if (actionId == EditorInfo.IME_NULL) {
					Intent intent = new Intent(SubGroup.this, Search.class);
					String query = searchText.getText().toString().trim();
					intent.putExtra("query", query);
					// The box is cleared after the trimmed query has been read, so coming back
					// shows an empty field.
					v.setText(null);
					startActivity(intent);
				}
				return false;
			}
		});
		searchText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					searchText.setHint("");
				} else {
					searchText.setHint(R.string.search);
				}
			}
		});

		// 查看更多
		checkMoreTopics.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(LOADING_DIALOG);
				new Thread(new Runnable() {
					public void run() {
						// 分页查询话题列表
						String offset = "";
						// The offset is the number of topics already loaded; for example, 20
						// loaded rows ask for the page starting at 20.
						offset = new StringBuilder().append(topics.size())
								.toString();
						moreTopics = api.getDiscoverSub(topicId, offset);
						moreTopicsHandler.sendEmptyMessage(0);
					}
				}).start();
			}
		});

		// 返回按钮
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		topicId = getIntent().getStringExtra("topicId");

		// 查询二级话题列表
		showDialog(LOADING_DIALOG);
		new Thread(new Runnable() {

			public void run() {
				// An empty offset asks for the first page.
				topics = api.getDiscoverSub(topicId, "");
				handler.sendEmptyMessage(0);
			}
		}).start();

	}

	/**
	 * 将话题逐条添加到列表容器中
	 */
	private void addTopics(ArrayList<VoTopic> theTopics) {
		for (final VoTopic topic : theTopics) {
			LinearLayout topicLayout = (LinearLayout) mInflater.inflate(
					R.layout.discovery_more_list_item, null);
			ImageView topicImg = (ImageView) topicLayout
					.findViewById(R.id.discover_more_img);
			TextView topicName = (TextView) topicLayout
					.findViewById(R.id.discover_more_title);
			ToggleButton topicIsStar = (ToggleButton) topicLayout
					.findViewById(R.id.discover_more_star);

			// These tags tell the downloader to round the corners and to size the image to 45 dp;
			// at density 1.5 both become 67 px, because the cast truncates 67.5.
			topicImg.setTag(R.id.tag_need_corner_bitmap,
					getString(R.string.cornered));
			topicImg.setTag(
					R.id.tag_image_width,
					new StringBuilder("" + (int) (45 * ImageDownloader.metrics.density))
							.toString());
			topicImg.setTag(
					R.id.tag_image_height,
					new StringBuilder("" + (int) (45 * ImageDownloader.metrics.density))
							.toString());
			topicImg.setTag(R.id.tag_favrecent_imageurl,
					ZhiYueAPI.generateImageUrl(topic.getImageId(),"2"));
			downloadingImage(
					ZhiYueAPI.generateImageUrl(topic.getImageId(),"2"), topicImg);

			topicName.setText(topic.getName());
			if (topic.isStar()) {
				topicIsStar.setChecked(true);
			} else {
				topicIsStar.setChecked(false);
			}

			topicIsStar.setOnClickListener(new View.OnClickListener() {
				public void onClick(final View v) {
					// The toggle has already flipped when this runs. The request runs on a worker
					// thread; on a failed request it is set back to its previous state.
					final boolean favorite = ((ToggleButton) v).isChecked();
					new Thread(new Runnable() {
						public void run() {
							final boolean done = favorite ? api.favoriteTopic(topic.getId()) : api.unfavoriteTopic(topic.getId());
							runOnUiThread(new Runnable() {
								public void run() {
									if (favorite) { // 收藏
										if (done) {
											// A success appends to the result string and sets the
											// activity's own intent as the result again, so the
											// caller receives every change made so far.
											favoritedTopics += topic.getId() + "," + "true" + ";";
											Intent intent = getIntent();
											intent.putExtra("favoritedTopics", favoritedTopics);
											setResult(RESULT_OK, intent);
											singleToast.setText(R.string.favorited);
											singleToast.show();
										} else {
											((ToggleButton) v).setChecked(false);
											singleToast.setText(R.string.fav_failed);
											singleToast.show();
										}
									} else { // 取消收藏
										if (done) {
											favoritedTopics += topic.getId() + "," + "false" + ";";
											Intent intent = getIntent();
											intent.putExtra("favoritedTopics", favoritedTopics);
											setResult(RESULT_OK, intent);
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

			// 转到话题条目
			topicLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(SubGroup.this, Topic.class);
					Bundle bundle = new Bundle();
					bundle.putString("topicId", topic.getId());
					bundle.putString("topicName", topic.getName());
					bundle.putString("topicImageId", topic.getImageId());
					intent.putExtras(bundle);
					// The request code lets onActivityResult pick up the favorite state that Topic
					// reports back.
					startActivityForResult(intent, ACTIVITY_REQUESTCODE_TOPICS);
				}
			});
			topicsContainer.addView(topicLayout);
		}
	}
	
	/**
	 * Pairs a queued image URL with the view that should receive the image.
	 */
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

	private final int LOADING_DIALOG = 1;

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		// Only this id yields a dialog; any other id returns null.
		case LOADING_DIALOG:
			dialog = new ProgressDialog(this);
			((ProgressDialog) dialog).setMessage(getResources().getText(
					R.string.Loading));
		}
		return dialog;
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// dismissDialog fails when the dialog was never created; that exception is
				// ignored.
				dismissDialog(LOADING_DIALOG);
			} catch (Exception e) {
			}
			// A failed or empty first load shows a toast and closes the screen, so the paging code
			// below only runs with a non-null topics list.
			if (topics == null || topics.size() == 0) {
				singleToast.setText(R.string.ErrorNoSubGroup);
				singleToast.show();
				finish();
			} else {
				addTopics(topics);
			}
		}
	};

	private Handler moreTopicsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				dismissDialog(LOADING_DIALOG);
			} catch (Exception e) {
			}
			// Views are added before topics grows, which keeps the row index equal to the topic
			// index. A failed page adds nothing.
			if (moreTopics != null) {
				addTopics(moreTopics);
				topics.addAll(moreTopics);
			}
		}
	};

	@Override
	protected void onDestroy() {
		// Emptying the queue means any later completion finds fewer than three entries and starts
		// nothing more.
		downloadingImageUrls.clear();
		super.onDestroy();
		System.gc();
	}

	/**
	 * Starts the download at once while fewer than three are queued, otherwise only queues it.
	 * Each completion removes its URL and starts the first queued item, after the two still
	 * downloading.
	 */
	private void downloadingImage(String url, ImageView view) {
		// Example with five topics A to E: A, B and C start now while D and E wait; when A
		// finishes the list is B, C, D, E and D (index 2) starts; when B finishes E starts; when C
		// finishes only two entries remain, so nothing more starts.
		if (downloadingImageUrls.size() < 3) {
			downloadingImageUrls.add(new UrlAndImageView(url, view));
			// The field is replaced on each immediate start, and each completion callback reads
			// the field when it runs, so queued items use the newest listener.
			imageDownloadListener = new ImageDownloader.OnImageDownloadCompleteListener() {
				@Override
				public void onImageDownloadCompleted(String url, Bitmap bitmap) {
					for (int i = 0; i < downloadingImageUrls.size(); ++i) {
						if (downloadingImageUrls.get(i).getUrl().equals(url)) {
							downloadingImageUrls.remove(i);
							break;
						}
					}
					// The first two entries are still downloading, so the first queued one is
					// started.
					if (downloadingImageUrls.size() > 2) {
						imageDownloader.downloadWithoutCheck(
								downloadingImageUrls.get(2).getUrl(),
								downloadingImageUrls.get(2).getView(),
								imageDownloadListener);
					}
				}
			};
			imageDownloader.downloadWithoutCheck(url, view,
					imageDownloadListener);
		} else {
			downloadingImageUrls.add(new UrlAndImageView(url, view));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == ACTIVITY_REQUESTCODE_TOPICS
				&& resultCode == RESULT_OK) {
			// The returned topicId is matched against topics, and the row at the same index gets
			// its star set, relying on rows and topics staying aligned.
			String id = data.getStringExtra("topicId");
			boolean favorited = data.getBooleanExtra("favorited", false);
			if (topics != null && topics.size() > 0) {
				for (int i = 0; i < topics.size(); ++i) {
					if (topics.get(i).getId().equals(id)) {
						((ToggleButton) topicsContainer.getChildAt(i)
								.findViewById(R.id.discover_more_star))
								.setChecked(favorited);
						// The change is also appended to this screen's result, so it reaches this
						// screen's caller.
						favoritedTopics += id + "," + favorited + ";";
						Intent intent = getIntent();
						intent.putExtra("favoritedTopics", favoritedTopics);
						setResult(RESULT_OK, intent);
						break;
					}
				}
			}
		}
	}

}
