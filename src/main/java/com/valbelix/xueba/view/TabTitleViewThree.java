/*
 * Three-tab header bar built on BaseTitleView that inflates widget_tab_title_three into itself. It
 * fills the inherited leftButton and rightButton from that layout and routes clicks on the three
 * labels through setCurrentTab. setCurrentTab selects one label, clears the other two and reports
 * the index to the TabTitleView.TabChangeListener set through setOnTabChangeListener. A click on
 * the left icon finishes the hosting Activity.
 */
package com.valbelix.xueba.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.valbelix.xueba.R;

/**
 * 顶部选项卡控件,有三个选项卡
 */
public class TabTitleViewThree extends BaseTitleView implements View.OnClickListener{
    public TextView tabText1, tabText2, tabText3;
    public View divider1, divider2;
    /**
     * Reuses the two-tab listener type, so one listener implementation can serve either header;
     * here the reported positions run from 0 to 2.
     */
    private TabTitleView.TabChangeListener listener;

    public TabTitleViewThree(Context context) {
        super(context);
        initView(context, null);
    }

    public TabTitleViewThree(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void initView(Context context, AttributeSet attr) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View vView = inflater.inflate(R.layout.widget_tab_title_three, this);
        tabText1 = (TextView) vView.findViewById(R.id.title_tab_txt_1);
        tabText2 = (TextView) vView.findViewById(R.id.title_tab_txt_2);
        tabText3 = (TextView) vView.findViewById(R.id.title_tab_txt_3);
        // leftButton and rightButton are inherited fields, filled here from the inflated layout
        // rather than created in code.
        leftButton = (ImageView) vView.findViewById(R.id.title_icon);
        rightButton= (ImageView) vView.findViewById(R.id.title_right);
        // The dividers are kept in public fields, but nothing in this class changes them; callers
        // can show or hide them.
        divider1 = vView.findViewById(R.id.title_tab_divide_1);
        divider2 = vView.findViewById(R.id.title_tab_divide_2);

        tabText1.setOnClickListener(this);
        tabText2.setOnClickListener(this);
        tabText3.setOnClickListener(this);

        // Only the left icon gets this class as click listener, so onClick never handles
        // rightButton.
        leftButton.setOnClickListener(this);

        // The first tab starts selected, and no listener is called at construction.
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
            case R.id.title_tab_txt_3:
                setCurrentTab(2);
                break;
            case R.id.title_icon:
                // Only an Activity context is finished; with any other Context the click is
                // ignored.
                if (getContext() instanceof Activity)
                    ((Activity)getContext()).finish();
                break;
        }
    }

    /*
     * 0,代表第一项
     * 1,代表第二项
     * 2,代表第三项
     */
    public void setCurrentTab(int tabIndex) {
        // Each branch sets all three selected flags, so moving from tab 2 to tab 0 also clears tab
        // 2. Any index outside 0 to 2 is ignored and the listener hears nothing.
        if (tabIndex == 0) {
            tabText1.setSelected(true);
            tabText2.setSelected(false);
            tabText3.setSelected(false);
            if (listener != null) {
                listener.onTabChanged(0);
            }
        } else if (tabIndex == 1) {
            tabText1.setSelected(false);
            tabText2.setSelected(true);
            tabText3.setSelected(false);
            if (listener != null) {
                listener.onTabChanged(1);
            }
        } else if (tabIndex == 2) {
            tabText1.setSelected(false);
            tabText2.setSelected(false);
            tabText3.setSelected(true);
            if (listener != null) {
                listener.onTabChanged(2);
            }
        }

    }

    public void setOnTabChangeListener(TabTitleView.TabChangeListener listener) {
        this.listener = listener;
    }
}
