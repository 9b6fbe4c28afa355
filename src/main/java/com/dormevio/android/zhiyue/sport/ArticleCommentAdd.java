/*
 * Screen where the user writes a comment on the article whose id arrives in the "articleId" intent
 * extra. A TextWatcher keeps a live count of characters left out of 140. When the user sends,
 * blank text is rejected with a toast. Otherwise a loading dialog is shown and api.commentArticle
 * runs on a worker thread. The worker then posts to the handler, which closes the dialog on the
 * main thread and shows success or failure. On success the screen closes.
 */
package com.dormevio.android.zhiyue.sport;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dormevio.android.zhiyue.sport.data.ZhiYueAPI;

public class ArticleCommentAdd extends Activity {

	private String articleId;
	
	private ZhiYueAPI api;
	
	private Toast acommentToast;
	private EditText commentText;
	private TextView commentTextCount;
	
	/**
	 * Written by the worker thread before it messages the handler. Element 0 is a status code,
	 * where "0" means success; element 1 is added to the failure toast.
	 */
	private String[] commentResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article_comment_add);
		
		articleId = getIntent().getStringExtra("articleId");
		api = new ZhiYueAPI(this);
		// A single Toast is reused by changing its text, so repeated messages replace each other
		// instead of queuing.
		acommentToast = Toast.makeText(ArticleCommentAdd.this, "", Toast.LENGTH_SHORT);
		
	    Button backButton = (Button) findViewById(R.id.back_button);
	    backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	    
	    commentText = (EditText) this.findViewById(R.id.comment_text);
	    commentTextCount = (TextView) this.findViewById(R.id.comment_text_count_no);
	    commentText.addTextChangedListener(watcher);
	    
	    Button sendButton = (Button) findViewById(R.id.button_send);
	    sendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// Trimming means input made only of whitespace is also rejected.
				if (commentText.getText().toString().trim().equals("")) {
					acommentToast.setText(R.string.comment_please);
					acommentToast.show();					
				} else {
					showDialog(LOADING_DIALOG);
					
					new Thread(new Runnable() {
						public void run() {
							commentResult = api.commentArticle(articleId, commentText.getText().toString(), false);
							// The result is handed to the handler because the dialog, toast and
							// finish() calls below must run on the main thread.
							handler.sendEmptyMessage(0);
						}
					}).start();
				}
			}
		});
	}
	
	/**
	 * Handler() binds to the looper of the thread that creates it, here the thread constructing
	 * the activity, so handleMessage runs there.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			try
			{
				// dismissDialog throws if the dialog is not currently managed as shown, so that
				// failure is swallowed.
				dismissDialog(LOADING_DIALOG);
			}
			catch (Exception ignore)
			{
				
			}
			
			if (!commentResult[0].equals("") && commentResult[0].equalsIgnoreCase("0")) {
				acommentToast.setText(R.string.comment_success);
				acommentToast.show();
				finish();
			} else {
				acommentToast.setText(getString(R.string.comment_failed) + commentResult[1]);
				acommentToast.show();
			}
		}
	};
	
	private TextWatcher watcher = new TextWatcher() {
        
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // show the number of remaining characters
            
            if (commentTextCount == null) {
                commentTextCount = (TextView)ArticleCommentAdd.this.findViewById(R.id.comment_text_count_no);
            }
            // Remaining count is 140 minus the current length. For example, 25 typed characters
            // show "115". Nothing here caps the input, so the count can go negative.
            final String TextCount = String.valueOf(140 - commentText.getText().length());
            commentTextCount.setText(TextCount);
        }
        
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            
        }
        
        public void afterTextChanged(Editable s) {
            
        }
        
    };
	
    /**
     * showDialog calls this lazily for each id. Only LOADING_DIALOG yields a dialog; other ids get
     * null.
     */
    @Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch(id) {
		case LOADING_DIALOG:
			dialog = new ProgressDialog(ArticleCommentAdd.this);
			((ProgressDialog) dialog).setMessage(getResources().getText(R.string.Loading));
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}
    
    private final int LOADING_DIALOG = 1;
}
