/*
 * Handles a tap in the sticker pack tab strip. It records the selected index on the emotion view
 * and shows the classic face grid for position 0, or loads the tapped pack into the member grid
 * for any other position, hiding the other grid. It then moves the tab highlight to the tapped
 * position.
 */
package com.valbelix.xueba.view;

import android.view.View;

import com.valbelix.lib.util.PreferenceHelper;
import com.valbelix.xueba.entity.sticker.ItemClickListener;
import com.valbelix.xueba.entity.sticker.StickerPack;

/**
 * 表情组选择监听
 */
class EmotionGroupSelectListener implements ItemClickListener {
    final EmotionView emotionView;

    EmotionGroupSelectListener(EmotionView emotionView) {
        this.emotionView = emotionView;
    }

	@Override
	public void onItemClick(View v, int position) {
		emotionView.selectedIndex = position;
		final StickerPack group = emotionView.emotionGroups.get(position);
		if (position == 0) { // 默认表情
			emotionView.classicPicker.setVisibility(View.VISIBLE);
			emotionView.vipPicker.setVisibility(View.GONE);
		} else { // 会员表情
			// Opening any pack other than the first sets the vip_recommend preference to true.
			PreferenceHelper.getInstance(emotionView.context).put("vip_recommend", true);
			emotionView.vipPicker.setVipEmotionGroup(group);
			emotionView.vipPicker.setVisibility(View.VISIBLE);
			emotionView.classicPicker.setVisibility(View.GONE);
		}
		emotionView.menuAdapter.setSelectedIndex(position);
	}

}
