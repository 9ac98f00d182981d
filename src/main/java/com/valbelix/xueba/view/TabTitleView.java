/*
 * Two-tab header bar that inflates widget_tab_title into itself and wires clicks on both tab
 * labels and the left icon. The first label starts selected. A tab click goes through
 * setCurrentTab, which selects one label, clears the other and then notifies the listener
 * registered with setOnTabChangeListener. A click on the left icon instead finishes the hosting
 * Activity.
 */
package com.valbelix.xueba.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbelix.xueba.R;

/**
 * 顶部选项卡控件
 */
public class TabTitleView extends RelativeLayout implements View.OnClickListener{
    /**
     * Public so callers can set images and text directly; rightIcon is looked up here but gets no
     * click listener.
     */
    public ImageView icon,rightIcon;
    public TextView tabText1, tabText2;
    private TabChangeListener listener;

    public TabTitleView(Context context) {
        super(context);
        initView(context, null);
    }

    public TabTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attr) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View vView = inflater.inflate(R.layout.widget_tab_title, this);
        tabText1 = (TextView) vView.findViewById(R.id.title_tab_txt_1);
        tabText2 = (TextView) vView.findViewById(R.id.title_tab_txt_2);
        icon = (ImageView) vView.findViewById(R.id.title_icon);
        rightIcon = (ImageView) vView.findViewById(R.id.title_right);

        tabText1.setOnClickListener(this);
        tabText2.setOnClickListener(this);
        icon.setOnClickListener(this);

        // Marks the first tab selected without going through setCurrentTab, so no listener is
        // notified during construction.
        tabText1.setSelected(true);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_tab_txt_1:
                setCurrentTab(0);
                break;
            case R.id.title_tab_txt_2:
                setCurrentTab(1);
                break;
            case R.id.title_icon:
                // The back action works only when the view was created with an Activity context;
                // with any other Context the click does nothing.
                if (getContext() instanceof Activity)
                    ((Activity)getContext()).finish();
                break;
        }
    }

    /*
     * 0,代表第一项
     * 1,代表第二项
     */
    public void setCurrentTab(int tabIndex) {
        // Indices other than 0 and 1 change nothing and notify nobody. Selecting the tab that is
        // already selected still fires onTabChanged, so listeners see repeats.
        if (tabIndex == 0) {
            tabText1.setSelected(true);
            tabText2.setSelected(false);
            if (listener != null) {
                listener.onTabChanged(0);
            }
        } else if (tabIndex == 1) {
            tabText1.setSelected(false);
            tabText2.setSelected(true);
            if (listener != null) {
                listener.onTabChanged(1);
            }
        }

    }

    /**
     * Holds a single listener; a later call replaces it and null turns notifications off.
     */
    public void setOnTabChangeListener(TabChangeListener listener) {
        this.listener = listener;
    }

    public interface TabChangeListener {
        public void onTabChanged(int position);
    }
}
