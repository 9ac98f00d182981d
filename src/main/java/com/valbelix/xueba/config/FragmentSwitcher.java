/*
 * Shows one fragment at a time inside a single container and switches between registered tabs by
 * detaching the old fragment and attaching or creating the new one. Tabs are registered with
 * addTab, keyed by tag and also by a resource id that maps back to that tag, and are selected with
 * setCurrentTabById or setCurrentTab. The instance keeps the selected tab in current. Each tab
 * keeps its fragment once created, so later switches reattach it instead of rebuilding it.
 */
package com.valbelix.xueba.config;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.SparseArray;

import java.util.HashMap;

public class FragmentSwitcher {
    public interface TabListener {
        void onTabChanged();
    }

    /**
     * Maps tag to TabInfo; a second addTab with the same tag replaces the earlier entry.
     */
    private final HashMap tabs = new HashMap();
    private final SparseArray tagsById = new SparseArray(5);

    private final Context context;
    private final FragmentManager fragmentManager;
    private final int containerId;
    TabInfo current;

    static final class TabInfo {
        private final String tag;
        private final Class clazz;
        private final Bundle args;
        private Fragment fragment;

        TabInfo(final String tag, final Class clazz, final Bundle args) {
            this.tag = tag;
            this.clazz = clazz;
            this.args = args;
        }
    }

    public FragmentSwitcher(final Context context, final FragmentManager fragmentManager, final int containerId) {
        this.context = context;
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
    }

    public void addTab(final int resId, final String tag, final Class clazz, final Bundle args) {
        TabInfo info = new TabInfo(tag, clazz, args);
        // A fragment with this tag may already exist, for example one the FragmentManager
        // restored; it is reused and detached so that only the tab chosen later is shown.
        info.fragment = fragmentManager.findFragmentByTag(tag);
        if (info.fragment != null && !info.fragment.isDetached()) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.detach(info.fragment);
            ft.commit();
        }

        tabs.put(tag, info);
        tagsById.put(resId, tag);
    }

    public void setCurrentTabById(int resId) {
        String tag = (String) tagsById.get(resId);
        if (!TextUtils.isEmpty(tag)) {
            setCurrentTab(tag);
        }
    }

    public void setCurrentTab(String tag) {
        final TabInfo newTab = (TabInfo)tabs.get(tag);
        // Unknown tags and reselecting the current tab do nothing, so no empty transaction is
        // committed.
        if (newTab != null && current != newTab) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            if (current != null && current.fragment != null) {
                ft.detach(current.fragment);
            }

            if (newTab != null) {
                if (newTab.fragment == null) {
                    // The fragment is built only on first selection, from the class name and args
                    // given to addTab.
                    newTab.fragment = Fragment.instantiate(context, newTab.clazz.getName(), newTab.args);
                    ft.add(containerId, newTab.fragment, newTab.tag);
                } else {
                    ft.attach(newTab.fragment);
                }
            }

            // current changes only after a successful commit; if commit throws, a fragment that
            // was created for this selection and never added is dropped again.
            try {
                ft.commit();
                current = newTab;
            } catch (Exception e) {
                if (fragmentManager.findFragmentByTag(newTab.tag) == null) {
                    newTab.fragment = null;
                }
            }
            // Runs the queued transaction now, so the new fragment is attached when this method
            // returns.
            fragmentManager.executePendingTransactions();
        }
    }
}
