/*
 * Hosts a FragmentFavor in mode 2 and reloads its favourites whenever a local REFRESH_FAVOR
 * broadcast arrives. onCreate applies the theme, installs the fragment, registers the receiver and
 * asks UpdateDataService to sync favourites. onDestroy unregisters the receiver. The fragment
 * field must be set before a broadcast can arrive, and onCreate does this by creating the fragment
 * before registering.
 */
package com.valbelix.xueba.ui.knowledge;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.valbelix.xueba.R;
import com.valbelix.xueba.config.ThemeManager;
import com.valbelix.xueba.theme.ThemeManager.ThemeBuilder;
import com.valbelix.xueba.service.UpdateDataService;
import com.valbelix.xueba.ui.BaseFragmentActivity;
import com.valbelix.xueba.ui.profile.FragmentFavor;
import com.valbelix.xueba.view.TitleView;

/**
 * 收藏的资料列表
 *
 */
public class FavorDataActivity extends BaseFragmentActivity {
    protected TitleView titleView;

    private FragmentFavor favorFragment;
    private FavorRefreshReceiver refreshReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the inflated views use it.
        setTheme(ThemeManager.getInstance(this).getThemeResId());
        setContentView(R.layout.activity_fragment_content);
        titleView = (TitleView) findViewById(R.id.title);

        titleView.setTitle(R.string.title_knowledge);
        // Made INVISIBLE rather than GONE, so the button keeps its space in the title bar.
        titleView.rightButton.setVisibility(View.INVISIBLE);
        
        FragmentManager supportFragmentManager = getSupportFragmentManager(); 
        favorFragment = new FragmentFavor();
        Bundle bundle = new Bundle();
        // Mode 2 is passed to the fragment as an argument.
        bundle.putInt("extra_favor_mode", 2);
        favorFragment.setArguments(bundle);
        supportFragmentManager.beginTransaction().replace(R.id.content, favorFragment).commit();

        refreshReceiver = new FavorRefreshReceiver();
        refreshReceiver.register();
        UpdateDataService.startFavorSync(this, true);
        startBackgroundSync();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(refreshReceiver != null){
            refreshReceiver.unregister();
        }
    }

    /**
     * Despite its name, this only stores a built ThemeBuilder result in themeApplier.
     */
    private void startBackgroundSync() {
        themeApplier = new ThemeBuilder(this).build();
    }

    /**
     * 刷新收藏数据
     *
     */
    class FavorRefreshReceiver extends BroadcastReceiver{
        /**
         * Stops the receiver from being registered or unregistered twice; LocalBroadcastManager is
         * used, so only broadcasts sent within this app reach it.
         */
        boolean registered = false;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action != null && "com.valbelix.xueba.action.br.REFRESH_FAVOR".equals(action)){
                // Checked for null because the receiver could fire before the fragment field is
                // assigned.
                if(favorFragment != null){
                    favorFragment.loadFavors();
                }
            }
        }

        public void register(){
            if(!registered){
                registered = true;
                IntentFilter filter = new IntentFilter();
                filter.addAction("com.valbelix.xueba.action.br.REFRESH_FAVOR");
                LocalBroadcastManager.getInstance(FavorDataActivity.this).registerReceiver(this, filter);
            }
        }

        public void unregister(){
            if(registered){
                registered = false;
                LocalBroadcastManager.getInstance(FavorDataActivity.this).unregisterReceiver(this);
            }
        }
    }
}
