/*
 * Lists the comments of the article named by the "articleId" extra and loads them page by page.
 * onCreate and onRestart each show the loading dialog and fetch the first page on a background
 * thread. Its handler then reports the count back through setResult and rebuilds the whole list.
 * The "more" row fetches the next page, using the last loaded comment's id as the cursor, and
 * appends it to comments. A second handler then adds rows for just that page. A page shorter than
 * 20 hides the "more" row. The add button opens ArticleCommentAdd, and returning restarts this
 * screen, which reloads the first page.
 */
package com.dormevio.android.zhiyue.libproject;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevio.android.util.ImageDownloader;
import com.dormevio.android.zhiyue.libproject.data.VoComment;
import com.dormevio.android.zhiyue.libproject.data.ZhiYueAPI;

import java.util.ArrayList;
import java.util.Date;

public class ArticleCommentList extends Activity {
	private ZhiYueAPI api;
	private LayoutInflater mInflater;
	private ImageDownloader imageDownloader;
	private String articleId;
	/**
	 * comments holds every loaded comment: a first-page fetch replaces it and each "more" fetch
	 * extends it. displayMoreComments holds only the last extra page.
	 */
	private ArrayList<VoComment> comments;
	private ArrayList<VoComment> displayMoreComments;
	private LinearLayout articleCommentMore;

	/**
	 * Groups the four views of one row; a new holder is made per row and is not kept afterwards.
	 */
	static class ViewHolder {
		ImageView userImg;
		TextView userName;
		TextView commentTime;
		TextView commentText;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.article_comment_list);

		this.articleId = this.getIntent().getStringExtra("articleId");
		this.api = new ZhiYueAPI(this);
		this.imageDownloader = new ImageDownloader(this);
		this.mInflater = LayoutInflater.from(this);

		Button backButton = (Button) this.findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button addButton = (Button) this.findViewById(R.id.button_comment);
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent addIntent = new Intent(ArticleCommentList.this,
						ArticleCommentAdd.class);
				addIntent.putExtra("articleId", articleId);
				startActivity(addIntent);
			}
		});

		this.articleCommentMore = (LinearLayout) this
				.findViewById(R.id.article_comment_list_more);
		this.articleCommentMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				new Thread(new Runnable() {
					@Override
					public void run() {
						// The cursor is the id of the last loaded comment, so comments must be
						// non-null and non-empty when the row is tapped.
						displayMoreComments = api.getArticleComments(
								articleId,
								comments.get(comments.size() - 1).getId());
						// A null page leaves comments unchanged. The handler then sees
						// displayMoreComments as null and shows the no-content toast.
						if (displayMoreComments != null) {
							comments.addAll(displayMoreComments);
						}
						displayMoreArticleCommentHandler.sendEmptyMessage(0);
					}
				}).start();

			}
		});

		// The first page is requested with "0" as the cursor.
		this.showDialog(LOADING_DIALOG);
		new Thread(new Runnable() {
			@Override
			public void run() {
				comments = api.getArticleComments(articleId, "0");
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		this.showDialog(LOADING_DIALOG);
		new Thread(new Runnable() {
			@Override
			public void run() {
				comments = api.getArticleComments(articleId, "0");
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	private final int LOADING_DIALOG = 1;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				dismissDialog(LOADING_DIALOG);
			} catch (Exception e) {
			}
			// Null means the fetch failed, and the screen closes. An empty list is not null and
			// shows the no_comments view instead.
			if (comments == null) {
				Toast.makeText(ArticleCommentList.this,
						R.string.ErrorNoComments, Toast.LENGTH_LONG).show();
				finish();
			} else {
				// The result carries comments.size(), which after a first-page fetch is only that
				// page's length, not the article's total.
				Intent i = new Intent(ArticleCommentList.this,
						ArticleReading.class);
				i.putExtra("commentCount", comments.size());
				ArticleCommentList.this.setResult(Activity.RESULT_OK, i);
				displayComments();
			}
		}
	};

	private Handler displayMoreArticleCommentHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				// No dialog is shown for a "more" load; the call is wrapped so a dismiss with
				// nothing open cannot crash.
				dismissDialog(LOADING_DIALOG);
			} catch (Exception e) {
			}
			displayMoreComments();
		}
	};

	private void displayMoreComments() {
		if (this.displayMoreComments != null) {
			if (this.displayMoreComments.size() < 1) {
			}
			// Fewer than 20 new comments is taken as the last page: 7 hides the row, while 20
			// keeps it visible.
			if (this.displayMoreComments.size() < 20) {
				this.articleCommentMore.setVisibility(View.INVISIBLE);
			} else {
				this.articleCommentMore.setVisibility(View.VISIBLE);
			}
			// The container is not cleared, so the new rows go below the ones already shown.
			LinearLayout commentContainer = (LinearLayout) this
					.findViewById(R.id.article_comment_list_container);
			for (VoComment comment : this.displayMoreComments) {
				View convertView = mInflater.inflate(
						R.layout.article_comment_list_item, null);

				ViewHolder holder;
				holder = new ViewHolder();
				holder.userImg = (ImageView) convertView
						.findViewById(R.id.article_comment_list_item_user_img);
				holder.userName = (TextView) convertView
						.findViewById(R.id.article_comment_list_item_user_name);
				holder.commentTime = (TextView) convertView
						.findViewById(R.id.article_comment_list_item_comment_time);
				holder.commentText = (TextView) convertView
						.findViewById(R.id.article_comment_list_item_comment_text);
				holder.userName.setText(comment.getName());

				// The creation time is in seconds, so it is scaled to milliseconds; the 1000L
				// keeps the product in long arithmetic.
				Date articleDate = new java.util.Date(
						comment.getCreateTime() * 1000L);
				holder.commentTime.setText(getTimeDiff(articleDate));
				holder.commentText.setText(comment.getText());

				String imageUrl = ZhiYueAPI.generateImageUrl(
						comment.getImageId(), "2");
				// Tags the image view with a default drawable id before the download starts;
				// displayComments does not set this tag.
				holder.userImg.setTag(R.id.tag_default_drawable,
						R.drawable.default_image_90);
				imageDownloader.download(imageUrl, holder.userImg);

				commentContainer.addView(convertView);
			}
		} else {
			Toast.makeText(ArticleCommentList.this, R.string.ErrorNoContent,
					Toast.LENGTH_LONG).show();
		}
	}

	private void displayComments() {
		if (comments != null) {
			// An empty list shows no_comments and, since 0 is under 20, also hides the "more" row.
			if (comments.size() == 0) {
				this.findViewById(R.id.no_comments).setVisibility(View.VISIBLE);
			} else {
				this.findViewById(R.id.no_comments).setVisibility(View.GONE);
			}
			if (comments.size() < 20) {
				this.articleCommentMore.setVisibility(View.INVISIBLE);
			} else {
				this.articleCommentMore.setVisibility(View.VISIBLE);
			}
			LinearLayout commentContainer = (LinearLayout) this
					.findViewById(R.id.article_comment_list_container);
			// Removing old rows first lets a reload replace the list instead of adding to it.
			commentContainer.removeAllViews();

			for (VoComment comment : comments) {
				View convertView = mInflater.inflate(
						R.layout.article_comment_list_item, null);

				ViewHolder holder;
				holder = new ViewHolder();
				holder.userImg = (ImageView) convertView
						.findViewById(R.id.article_comment_list_item_user_img);
				holder.userName = (TextView) convertView
						.findViewById(R.id.article_comment_list_item_user_name);
				holder.commentTime = (TextView) convertView
						.findViewById(R.id.article_comment_list_item_comment_time);
				holder.commentText = (TextView) convertView
						.findViewById(R.id.article_comment_list_item_comment_text);
				holder.userName.setText(comment.getName());

				Date articleDate = new java.util.Date(
						comment.getCreateTime() * 1000L);
				holder.commentTime.setText(getTimeDiff(articleDate));
				holder.commentText.setText(comment.getText());

				String imageUrl = ZhiYueAPI.generateImageUrl(
						comment.getImageId(), "2");
				imageDownloader.download(imageUrl, holder.userImg);

				commentContainer.addView(convertView);
			}

		}
	}

	/**
	 * Shows only the largest non-zero unit of the age, with days capped at 3. For example, a diff
	 * of 90061 s gives day 1 and "1" plus the days text. A diff of 5000 s gives day 0 and hour 1,
	 * so "1" plus the hour text. Ten days still shows "3".
	 */
	private String getTimeDiff(Date beginTime) {
		String result = "";
		Date currentTime = new Date();
		long diff = (currentTime.getTime() - beginTime.getTime()) / 1000;

		long day = diff / 86400;
		// Hours come from what is left after whole days, and minutes from what is left after whole
		// hours. For example, 5000 s gives 1 hour and (5000 % 3600) / 60 = 23 minutes.
		long hour = diff % 86400 / 3600;
		long minute = diff % 3600 / 60;
		long second = diff % 60;

		if (day != 0) {
			if (day < 3) {
				result += day;
				result += getString(R.string.days);
			} else {
				result += "3";
				result += getString(R.string.days);
			}
		} else if (hour != 0) {
			result += hour;
			result += getString(R.string.hour);
		} else if (minute != 0) {
			result += minute;
			result += getString(R.string.minute);
		} else {
			result += second;
			result += getString(R.string.second);
		}
		result += getString(R.string.before_a_date);
		return result;
	}

	/**
	 * As in ArticleCommentAdd, only LOADING_DIALOG yields a progress dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case LOADING_DIALOG:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(this.getResources().getText(R.string.Loading));
			return pd;
		}

		return null;
	}
}
