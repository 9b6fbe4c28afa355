/*
 * Lets the user write and send a comment on the article whose id arrives as the "articleId" intent
 * extra. As the user types, a text watcher shows how many of 140 characters are left. Sending
 * blank text only shows a toast. Otherwise a loading dialog opens and a background thread calls
 * the API's comment method. The thread stores the result array in a field and posts an empty
 * message, so the handler can close the dialog and report success or failure on the main thread.
 */
package com.dormevio.android.zhiyue.libproject;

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

import com.dormevio.android.zhiyue.libproject.data.ZhiYueAPI;

public class ArticleCommentAdd extends Activity {
	private EditText commentText;
	private TextView commentTextCount;
	private String articleId;
	private ZhiYueAPI api;
	private String[] commentResult;
	private Toast acommentToast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.article_comment_add);

		this.articleId = this.getIntent().getStringExtra("articleId");
		this.api = new ZhiYueAPI(this);
		this.acommentToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		Button backButton = (Button) this.findViewById(R.id.back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		this.commentText = (EditText) this.findViewById(R.id.comment_text);
		this.commentTextCount = (TextView) this
				.findViewById(R.id.comment_text_count_no);
		this.commentText.addTextChangedListener(watcher);

		Button sendButton = (Button) this.findViewById(R.id.button_send);
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Trimming makes text of only spaces count as empty, so nothing is sent for it.
				if (commentText.getText().toString().trim().equals("")) {
					acommentToast.setText(R.string.comment_please);
					acommentToast.show();
				} else {

					showDialog(LOADING_DIALOG);
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Runs off the main thread; commentResult is assigned before the
							// message is sent, so the handler always reads this call's result.
							commentResult = api.commentArticle(articleId,
									commentText.getText().toString(), false);
							handler.sendEmptyMessage(0);
						}
					}).start();
				}
			}
		});
	}

	/**
	 * Dialog id shared by showDialog, dismissDialog and onCreateDialog.
	 */
	private final int LOADING_DIALOG = 1;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// dismissDialog can throw when no dialog was created for the id; the exception is
			// swallowed so the result is still shown.
			try {
				dismissDialog(LOADING_DIALOG);
			} catch (Exception e) {
			}
			// Only a first element equal to "0" (any case) counts as success and closes the
			// screen. Any other value, empty included, shows the failure text followed by the
			// second element.
			if (!commentResult[0].equals("")
					&& commentResult[0].equalsIgnoreCase("0")) {
				acommentToast.setText(R.string.comment_success);
				acommentToast.show();
				finish();
			} else {
				acommentToast.setText(getString(R.string.comment_failed)
						+ commentResult[1]);
				acommentToast.show();
			}
		}
	};

	private TextWatcher watcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Looks the counter view up again if the field is still null when text changes.
			if (commentTextCount == null) {
				commentTextCount = (TextView) findViewById(R.id.comment_text_count_no);
			}
			// Remaining characters are 140 minus the current length; for example, 12 typed
			// characters show "128".
			String TextCount = String.valueOf(140 - commentText.getText()
					.length());
			commentTextCount.setText(TextCount);
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable arg0) {
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only LOADING_DIALOG gets a progress dialog; any other id yields null.
		switch (id) {
		case LOADING_DIALOG:
			ProgressDialog pd = new ProgressDialog(this);
			pd.setMessage(this.getResources().getText(R.string.Loading));
			return pd;
		}
		return null;
	}
}
