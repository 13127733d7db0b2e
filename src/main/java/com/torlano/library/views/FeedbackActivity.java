/*
 * Collects an optional email and a message and sends them through the model's feedback call. On
 * tablets the rounded container is set to 400 density-independent pixels wide, 800 pixels at
 * density 2.0. Send does nothing while the message is empty. The callback shows a toast and closes
 * on success, or shows an alert on failure.
 */
package com.torlano.library.views;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torlano.library.R;
import com.torlano.library.model.Model;

public final class FeedbackActivity extends ParentActivity {
    private EditText email, message;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        if (onTablet) {
            FrameLayout roundedView = (FrameLayout) findViewById(R.id.rounded_view);
            ViewGroup.LayoutParams lp = roundedView.getLayoutParams();
            lp.width = (int)(400 * getScreenDensity());
        }

        email = (EditText)findViewById(R.id.feedback_email);
        message = (EditText)findViewById(R.id.feedback_message);
        ((TextView)findViewById(R.id.feedback_cancel)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        ((TextView)findViewById(R.id.feedback_send)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty message is ignored without notice; the email is sent as typed, even
                // when empty.
                if (message.length() > 0) {
                    model.send_feedback_api(email.getText().toString(), message.getText().toString(), new Model.Generic_Callback() {
                        @Override
                        public void onCompleted(boolean success) {
                            // The result can arrive after the user has left, so nothing is shown
                            // once the activity is finishing or destroyed.
                            if (!isFinishing() && !isDestroyedCompat()) {
                                if (success) {
                                    Toast.makeText(FeedbackActivity.this, R.string.feedback_toast_message, Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    dialogAlert(R.string.feedback_error_title, R.string.feedback_error_message);
                                }
                            }
                        }
                    });
                }
            }
        });

        email.requestFocus();
    }

    @Override
    public void finish() {
        super.finish();
        // Closes with a fade-out and no enter animation for the screen underneath.
        overridePendingTransition(0, R.anim.activity_fade_out);
    }
}
