/*
 * Base fragment that shows a ViewPager of child fragments with a tab indicator. onCreate reads
 * extra_mode from the arguments and fills pageInfos through initPages. onCreateView then builds
 * the adapter and indicator from that list once, and reuses the same root view on later calls.
 */
package com.valbelix.xueba.ui.profile;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valbelix.lib.CommonBaseFragment;
import com.valbelix.xueba.R;
import com.valbelix.xueba.adapter.FragmentPageAdapter;
import com.valbelix.xueba.adapter.FragmentPageAdapter.PageInfo;
import com.valbelix.xueba.view.TabKnowledgePageIndicator;

import java.util.ArrayList;
import java.util.List;

/**
 * 带标签页的 Fragment 基类
 * 
 * @ClassName: FragmentTab
 */
public class FragmentTab extends CommonBaseFragment {
    /**
     * Must be filled by initPages before onCreateView hands it to FragmentPageAdapter; the same
     * list object is shared with the adapter.
     */
    protected List pageInfos = new ArrayList();
    protected FragmentPageAdapter pageAdapter;

    protected ViewPager viewPager;
    protected TabKnowledgePageIndicator indicator;
    protected View rootView;
    protected Context context;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        // The fragment needs arguments; a missing extra_mode defaults to 3, the favourites layout.
        initPages(getArguments().getInt("extra_mode", 3));
    }

    /**
     * Mode 3 appends four FragmentFavor tabs, with extra_favor_mode 0 to 3 in tab order. Any other
     * mode leaves the list empty, and a second call appends more pages rather than replacing them.
     */
    public void initPages(int type) {
        switch (type) {
        case 3:
            Bundle bundle0 = new Bundle();
            bundle0.putInt("extra_favor_mode", 0);
            pageInfos.add(new PageInfo(FragmentFavor.class, bundle0, "全部"));

            Bundle bundle1 = new Bundle();
            bundle1.putInt("extra_favor_mode", 1);
            pageInfos.add(new PageInfo(FragmentFavor.class, bundle1, "话题"));

            Bundle bundle2 = new Bundle();
            bundle2.putInt("extra_favor_mode", 2);
            pageInfos.add(new PageInfo(FragmentFavor.class, bundle2, "知识"));

            Bundle bundle3 = new Bundle();
            bundle3.putInt("extra_favor_mode", 3);
            pageInfos.add(new PageInfo(FragmentFavor.class, bundle3, "问题"));
            break;

        default:
            break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view and its adapter are built only on the first call. Later calls, for example
        // after the fragment's view is recreated, return the cached rootView.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_tab, container, false);
            viewPager = (ViewPager) rootView.findViewById(R.id.viewpager);
            pageAdapter = new FragmentPageAdapter(context, getChildFragmentManager(), pageInfos);
            viewPager.setAdapter(pageAdapter);

            indicator = (TabKnowledgePageIndicator) rootView.findViewById(R.id.indicator);
            indicator.setViewPager(viewPager);
            indicator.setCurrentItem(0);
        }

        // A view can have only one parent, so the cached rootView is detached from its old
        // container before it is returned to be attached again.
        ViewGroup parent = (ViewGroup) rootView.getParent();
        if (parent != null) {
            parent.removeView(rootView);
        }
        return rootView;
    }

}
