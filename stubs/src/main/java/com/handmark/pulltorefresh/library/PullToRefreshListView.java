/*
 * Stand-in for com.handmark.pulltorefresh.library.PullToRefreshListView (PullToRefresh widget
 * library fork): a pull-to-refresh container around a real ListView. Inflatable from layout XML;
 * the XML attributes (divider, cache colour hint, ...) go to the inner ListView, whose id is
 * android.R.id.list as in the original library.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class PullToRefreshListView extends PullToRefreshAdapterViewBase<ListView> {

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected ListView createRefreshableView(Context context, AttributeSet attrs) {
        ListView list = new ListView(context, attrs);
        list.setId(android.R.id.list);
        return list;
    }
}
