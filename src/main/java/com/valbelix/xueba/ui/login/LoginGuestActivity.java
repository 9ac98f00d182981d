/*
 * Screen for guests that inherits all third-party login handling and adds a tappable HTML notice
 * that opens the Umeng feedback screen.
 */
package com.valbelix.xueba.ui.login;

import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.umeng.fb.FeedbackAgent;

/**
 * 游客登录
 * 
 * @ClassName: LoginGuestActivity
 */
public class LoginGuestActivity extends BaseLoginActivity {
    private TextView loginErrorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_guest);

        loginErrorView = (TextView) findViewById(R.id.login_error);
        // The string resource is parsed as HTML, and a FeedbackClickListener handles taps on it.
        loginErrorView.setText(Html.fromHtml(getString(R.string.login_feedback)));
        loginErrorView.setOnClickListener(new FeedbackClickListener(this));
    }

    // 点击反馈登录失败
    public void sendFeedback() {
        // Each call creates a new FeedbackAgent for this activity and opens its feedback activity.
        FeedbackAgent agent = new FeedbackAgent(this);
        agent.startFeedbackActivity();
    }

}
