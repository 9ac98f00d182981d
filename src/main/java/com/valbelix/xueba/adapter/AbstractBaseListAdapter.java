package com.valbelix.xueba.adapter;

import android.content.Context;

import java.util.ArrayList;

/**
 * Base list adapter that starts with an empty data list.
 */
public abstract class AbstractBaseListAdapter extends BaseListAdapter {

    /**
     * Each instance gets its own new list, so adapters never share data.
     */
    public AbstractBaseListAdapter(Context context) {
        // Start with an empty list.
        super(context, new ArrayList<Object>());
    }
}
