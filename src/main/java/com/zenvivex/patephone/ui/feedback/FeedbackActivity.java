/*
 * Collects a title, description and email from the form and posts them, with an optional details
 * line, as one multipart request. A successful HTTP response shows a confirmation toast and closes
 * the screen. Any other outcome shows a failure toast and leaves the screen open with the entered
 * text, so the user can send again. The description is prefilled from the starting intent only on
 * first creation.
 */
package com.zenvivex.patephone.ui.feedback;

import android.os.Build;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zenvivex.patephone.R;
import com.zenvivex.patephone.infrastructure.api.ApiClient;
import com.zenvivex.patephone.infrastructure.model.BaseResponse;
import com.zenvivex.patephone.infrastructure.model.UserSession;

import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Feedback form. Started with an optional "message" for the description and "include_details" to
 * send the device and account details as logs.
 */
public class FeedbackActivity extends AppCompatActivity {

    private EditText titleView;
    private EditText descriptionView;
    private EditText emailView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        titleView = findViewById(R.id.feedback_title);
        descriptionView = findViewById(R.id.feedback_description);
        emailView = findViewById(R.id.feedback_email);
        // The saved-state check limits the prefill to first creation, so a re-created activity
        // keeps the text the EditText restored and the intent's message does not overwrite it.
        if (savedInstanceState == null && getIntent().hasExtra("message")) {
            descriptionView.setText(getIntent().getStringExtra("message"));
        }
        findViewById(R.id.feedback_send).setOnClickListener(v -> send());
    }

    private void send() {
        // The "logs" part is always sent. It stays empty unless the starting intent asked for
        // details.
        String logs = "";
        if (getIntent().getBooleanExtra("include_details", false)) {
            // The details line joins the device manufacturer, model and Android release with the
            // value UserSession has stored for this context.
            logs = Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE
                    + ", merchant " + UserSession.getInstance(this).loadStoredValue(this);
        }
        // Each field is read when the button is pressed. enqueue runs the request off the main
        // thread, and Retrofit on Android delivers both callbacks on the main thread, so the
        // toasts and finish below run there.
        ApiClient.getInstance().getApi().postFeedback(
                MultipartBody.Part.createFormData("title", titleView.getText().toString()),
                MultipartBody.Part.createFormData("description", descriptionView.getText().toString()),
                MultipartBody.Part.createFormData("email", emailView.getText().toString()),
                MultipartBody.Part.createFormData("logs", logs))
                .enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                        // isSuccessful covers 2xx status codes only. The body is not inspected, so
                        // its content does not change the outcome.
                        if (response.isSuccessful()) {
                            Toast.makeText(FeedbackActivity.this, R.string.feedback_sent, Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            Toast.makeText(FeedbackActivity.this, R.string.feedback_failed, Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                        // Reached when no HTTP response arrives, such as on a network error, or
                        // when the response cannot be converted.
                        Toast.makeText(FeedbackActivity.this, R.string.feedback_failed, Toast.LENGTH_LONG).show();
                    }
                });
    }
}
