/*
 * Hosts FragmentMessageCircleList inside a themed activity and sets the title bar for the
 * signed-in user, then calls UpdateDataService.startExpUpdate.
 */
package com.valbelix.xueba.ui.circle;

import android.os.Bundle;

import com.valbelix.xueba.R;
import com.valbelix.xueba.config.AccountManager;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.entity.User;
import com.valbelix.xueba.service.UpdateDataService;
import com.valbelix.xueba.ui.BaseFragmentActivity;
import com.valbelix.xueba.view.TitleView;

public class MessageCircleListActivity extends BaseFragmentActivity {

    private User currentUser = null;

    private TitleView titleView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentUser = AccountManager.getInstance(this).getUser();
        if (currentUser == null) {
            // The activity closes when there is no stored user, returning before any theme or
            // layout is set.
            finish();
            return;
        }
        // The theme must be set before setContentView so the layout inflates with the user's
        // chosen theme.
        setTheme(ThemeManager.getInstance(this).getThemeResId());
        setContentView(R.layout.activity_fragment_content);
        titleView = (TitleView) findViewById(R.id.title);
        titleView.setTitle(R.string.item_more_favor);
        titleView.setTitle(R.string.title_message_qa);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, new FragmentMessageCircleList())
                .commit();
        UpdateDataService.startExpUpdate(this);
    }

}
