/*
 * Screen listing the comments of one article, given by the "articleId" extra. On create, and again
 * on restart, it fetches the first batch on a worker thread using cursor "0". The handler then
 * records the count as the activity result and rebuilds the list. Tapping the "more" row fetches
 * the batch after the last loaded comment and appends it to both the shared comments list and the
 * screen. The comments field is written by worker threads and read on the main thread after each
 * handler message.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevio.android.util.ImageDownloader;
import com.dormevio.android.zhiyue.sport.data.VoComment;
import com.dormevio.android.zhiyue.sport.data.ZhiYueAPI;

import java.util.ArrayList;
import java.util.Date;

public class ArticleCommentList extends Activity {

	private String articleId;
	
	private ZhiYueAPI api;
	/**
	 * Every comment loaded so far. Each first-batch load replaces it and each "more" load appends
	 * to it; null means the first load failed.
	 */
	private ArrayList<VoComment> comments;
	/**
	 * Only the most recent "more" batch, rendered by displayMoreComments.
	 */
	private ArrayList<VoComment> displayMoreComments;
	
	private ImageDownloader imageDownloader;
	
	/**
	 * Shown only while the latest batch held at least 20 comments; a shorter batch hides it as the
	 * end of the list.
	 */
	private LinearLayout articleCommentMore;
	
	private LayoutInflater mInflater;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article_comment_list);
		
		articleId = getIntent().getStringExtra("articleId");
		api = new ZhiYueAPI(this);
		imageDownloader = new ImageDownloader(ArticleCommentList.this);
		mInflater = LayoutInflater.from(this);
		
	    Button backButton = (Button) findViewById(R.id.back_button);
	    backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	    
	    Button addButton = (Button) findViewById(R.id.button_comment);
	    addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ArticleCommentList.this, ArticleCommentAdd.class);
				intent.putExtra("articleId", articleId);
				// When the user returns from the add screen, onRestart reloads the list so the new
				// comment appears.
				startActivity(intent);
			}
		});
	    
	    articleCommentMore = (LinearLayout) findViewById(R.id.article_comment_list_more);
	    articleCommentMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				new Thread(new Runnable() {
					public void run() {
						// The id of the last loaded comment is the paging cursor, so this expects
						// comments to hold at least one entry.
						displayMoreComments = api.getArticleComments(articleId, comments.get(comments.size()-1).getId());
						// Merging the batch keeps the next cursor pointing at the true last
						// comment.
						comments.addAll(displayMoreComments);
						displayMoreArticleCommentHandler.sendEmptyMessage(0);
					}
				}).start();
			}
	    });
		
		showDialog(LOADING_DIALOG);
		
		new Thread(new Runnable() {
			public void run() {
				// "0" asks for the first batch.
				comments = api.getArticleComments(articleId, "0");
				handler.sendEmptyMessage(0);
			}
		}).start();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		showDialog(LOADING_DIALOG);

		new Thread(new Runnable() {
			public void run() {
				comments = api.getArticleComments(articleId, "0");
				handler.sendEmptyMessage(0);
			}
		}).start();
	}
	
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try
			{
				// This handler follows the dialog shown at load time. The swallowed exception
				// covers the case where that dialog is not showing.
				dismissDialog(LOADING_DIALOG);
			}
			catch (Exception ignore)
			{
			}
			
			// A failed first load shows an error and closes the screen.
			if (comments == null) {
				Toast.makeText(ArticleCommentList.this, R.string.ErrorNoComments, Toast.LENGTH_LONG).show();
				finish();
			} else {
				Intent intent = new Intent(ArticleCommentList.this, ArticleReading.class);
				// Reports the number of loaded comments to the caller, e.g. 20 when the first
				// batch is full.
				intent.putExtra("commentCount", comments.size());
				setResult(Activity.RESULT_OK, intent);
				
				displayComments();
			}
		}
	};
	
	private Handler displayMoreArticleCommentHandler = new Handler() {
		public void handleMessage(Message msg) {
			try
			{
				// The "more" path never shows the loading dialog, so this call throws and is
				// ignored.
				dismissDialog(LOADING_DIALOG);
			}
			catch (Exception ignore)
			{
			}
			
			displayMoreComments();
		}
	};
	
	/**
	 * Appends rows for the latest batch without clearing the container. A null batch only shows a
	 * toast and keeps the existing rows.
	 */
	private void displayMoreComments() {
		if (displayMoreComments == null) {
			Toast.makeText(ArticleCommentList.this, R.string.ErrorNoContent, Toast.LENGTH_LONG).show();
		} else {
			if (displayMoreComments.size() < 20) {
				articleCommentMore.setVisibility(View.INVISIBLE);
			} else {
				articleCommentMore.setVisibility(View.VISIBLE);
			}
			
			LinearLayout commentContainer = (LinearLayout) findViewById(R.id.article_comment_list_container);
			
			for (VoComment comment : displayMoreComments) {
				View convertView = mInflater.inflate(R.layout.article_comment_list_item, null);
				
				ViewHolder holder = new ViewHolder();
				holder.userImg = (ImageView) convertView.findViewById(R.id.article_comment_list_item_user_img);
				holder.userName = (TextView) convertView.findViewById(R.id.article_comment_list_item_user_name);
				holder.commentTime = (TextView) convertView.findViewById(R.id.article_comment_list_item_comment_time);
				holder.commentText = (TextView) convertView.findViewById(R.id.article_comment_list_item_comment_text);
				
				holder.userName.setText(comment.getName());
				// Creation times are in seconds; the long literal keeps the millisecond product in
				// long arithmetic.
				Date articleDate = new Date(comment.getCreateTime()*1000L);
				holder.commentTime.setText(getTimeDiff(articleDate));
				holder.commentText.setText(comment.getText());
				String imageUrl = ZhiYueAPI.generateImageUrl(comment.getImageId(), "2");
				
		        holder.userImg.setTag(R.id.tag_default_drawable, R.drawable.default_image_90);
		        imageDownloader.download(imageUrl, holder.userImg);
				commentContainer.addView(convertView);
			}
		}
	}
	
	/**
	 * Rebuilds the whole list from comments and toggles the "no comments" view on an empty list.
	 */
	private void displayComments() {
		if (comments != null) {
			
			if (comments.size() == 0) {
				findViewById(R.id.no_comments).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.no_comments).setVisibility(View.GONE);
			}
			
			if (comments.size() < 20) {
				articleCommentMore.setVisibility(View.INVISIBLE);
			} else {
				articleCommentMore.setVisibility(View.VISIBLE);
			}
			
			LinearLayout commentContainer = (LinearLayout) findViewById(R.id.article_comment_list_container);
			// Clearing first stops reloads from onRestart from duplicating rows.
			commentContainer.removeAllViews();
			
			for (VoComment comment : comments) {
				View convertView = mInflater.inflate(R.layout.article_comment_list_item, null);
				
				ViewHolder holder = new ViewHolder();
				holder.userImg = (ImageView) convertView.findViewById(R.id.article_comment_list_item_user_img);
				holder.userName = (TextView) convertView.findViewById(R.id.article_comment_list_item_user_name);
				holder.commentTime = (TextView) convertView.findViewById(R.id.article_comment_list_item_comment_time);
				holder.commentText = (TextView) convertView.findViewById(R.id.article_comment_list_item_comment_text);
				
				holder.userName.setText(comment.getName());
				Date articleDate = new Date(comment.getCreateTime()*1000L);
				holder.commentTime.setText(getTimeDiff(articleDate));
				holder.commentText.setText(comment.getText());
				String imageUrl = ZhiYueAPI.generateImageUrl(comment.getImageId(), "2");
				
		        imageDownloader.download(imageUrl, holder.userImg);
				commentContainer.addView(convertView);
			}
		}
	}
	
    /**
     * Turns elapsed time into a Chinese "N units ago" label using only the largest nonzero unit,
     * with days capped at 3. For example, 3700 seconds gives hour 1, so "1小时前". 90000 seconds
     * gives "1天前". Five days gives "3天前". 45 seconds gives "45秒前".
     */
    private String getTimeDiff(Date beginTime) {
    	Date currentTime = new Date();
    	long diff = (currentTime.getTime() - beginTime.getTime()) / 1000;
    	long day = diff / (24 * 3600);
    	long hour = (diff%(24 * 3600)) / 3600;
    	long min = (diff % 3600) / 60;
    	long sec = diff % 60;
    	String desc = "";
    	
    	if (day != 0) {
    		if (day < 3) {
    			desc += day;
    			desc += "天";
    		} else {
    			desc = "3天";
    		}
    	} else {
    		if (hour != 0) {
    			desc += hour;
    			desc += "小时";
    		} else {
    			if (min != 0) {
    				desc += min;
    				desc += "分钟";
    			} else {
    				desc += sec;
    				desc += "秒";
    			}
    		}
    	}
    	
    	desc += "前";

    	return desc;
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
    	switch(id) {
    	case LOADING_DIALOG:
    		dialog = new ProgressDialog(ArticleCommentList.this);
    		((ProgressDialog) dialog).setMessage(getResources().getText(R.string.Loading));
    		break;
    	default:
    		dialog = null;
    		break;
    	}
		return dialog;
    }
    
    private final int LOADING_DIALOG = 1;
    
    /**
     * A fresh holder is made for each row and used only while filling it; it is not stored on the
     * view.
     */
    static class ViewHolder {
		ImageView userImg;
        TextView userName;
        TextView commentTime;
        TextView commentText;
    }
}
