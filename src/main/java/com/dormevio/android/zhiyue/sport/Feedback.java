/*
 * Collects feedback text, shows how many of 140 characters remain, and sends it on request. A
 * non-blank message shows a progress dialog and is passed to api.feedback on a worker thread. The
 * handler then closes the dialog, shows a thanks toast and finishes the activity. The back button
 * finishes without sending.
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

public class Feedback extends Activity {

    private EditText feedbackText;
    private TextView feedbackTextCount;

    private ZhiYueAPI api;

    /**
     * Dialog id shared by showDialog, dismissDialog and onCreateDialog.
     */
    private final int LOADING_DIALOG = 1;

    /**
     * Created with the activity on the main thread, so messages sent from the worker run there.
     * Any message closes the screen, and a failure to dismiss the dialog is ignored so the toast
     * and finish still happen.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                dismissDialog(LOADING_DIALOG);
            } catch (Exception e) {
            }
            Toast.makeText(Feedback.this, R.string.feedback_thanks,
                    Toast.LENGTH_LONG).show();
            finish();// 结束“反馈”页
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.setting_feedback);
        api = new ZhiYueAPI(this);

        Button backButton = (Button) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });

        feedbackText = (EditText) findViewById(R.id.feedback_text);
        feedbackTextCount = (TextView) findViewById(R.id.feedback_text_count_no);
        feedbackText.addTextChangedListener(watcher);
        Button sendButton = (Button) findViewById(R.id.button_send);
        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Text that is empty after trimming is refused with a prompt, and nothing is sent.
                if (feedbackText.getText().toString().trim().equals("")) {
                    Toast.makeText(Feedback.this, R.string.feedback_please,
                            Toast.LENGTH_SHORT).show();
                } else {
                    showDialog(LOADING_DIALOG);
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            // The handler is signalled once feedback returns, whatever it returns.
                            api.feedback(feedbackText.getText().toString());
                            handler.sendEmptyMessage(0);
                        }

                    }).start();
                }
            }
        });

    }

    private TextWatcher watcher = new TextWatcher() {

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            // Looks the counter view up again if the field is not yet set.
            if (feedbackTextCount == null) {
                feedbackTextCount = (TextView) findViewById(R.id.feedback_text_count_no);
            }
            // The remaining count is 140 minus the current length and is not clamped, so 150
            // characters show "-10".
            String TextCount = String.valueOf(140 - feedbackText.getText().length());
            feedbackTextCount.setText(TextCount);
        }

        public void afterTextChanged(Editable s) {
        }
    };

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case LOADING_DIALOG:
                dialog = new ProgressDialog(Feedback.this);
                ((ProgressDialog) dialog).setMessage(this.getResources()
                        .getText(R.string.feedback_thanks_for_use));
                break;
            default:
                dialog = null;
        }
        return dialog;
    }
}
