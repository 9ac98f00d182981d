/*
 * Emoticon panel inflated from a layout, combining the classic picker, a VIP picker, a horizontal
 * menu strip of sticker packs and a buy button. The pack list comes from the emoticon manager and
 * feeds the menu adapter. refreshGroups reloads it and gives the VIP picker the pack at
 * selectedIndex, or entry 0 when that index is out of range. show attaches one EditText to both
 * pickers, and show and hide track a shown flag and notify the panel listener. Menu clicks go to
 * an EmotionGroupSelectListener built with this view.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;
import com.valbelix.xueba.api.BaseApi;
import com.valbelix.xueba.config.EmoticonManager;
import com.valbelix.xueba.entity.sticker.ItemClickListener;
import com.valbelix.xueba.entity.sticker.StickerPack;
import com.valbelix.xueba.ui.WebNativeLikeActivity;
import com.valbelix.xueba.util.ImageLoaderUtil;

import java.util.ArrayList;
import java.util.List;

public class EmotionView extends RelativeLayout implements View.OnClickListener{
    /**
     * Replaced in init and refreshGroups. The menu adapter keeps its own copy through addItems.
     */
    public List<StickerPack> emotionGroups;
    EmotionPickerLayout classicPicker;
    EmotionVipPickerLayout vipPicker;
    Context context;
    private RecyclerView menuRecycler;
    public MenuAdapter menuAdapter;
    private EmotionPanelListener listener;
    private RelativeLayout buyButton;
    private View root;

    private boolean shown = false;
    /**
     * Package-visible; refreshGroups reads it to pick the pack for the VIP picker. It is separate
     * from the adapter's own selectedIndex.
     */
    int selectedIndex = 0;
    /**
     * Called by show and hide here, and by EmotionPickerLayout's show and hide when set there.
     */
    public interface EmotionPanelListener {
        public void onHide();

        public void onShow();
    }

    public EmotionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public EmotionView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Highlights the entry at its own selectedIndex and shows each pack's icon. The pack is stored
     * as the tag of the item's root view.
     */
    class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {
        private Context context;
        private List<StickerPack >groups;
        private int selectedIndex = 0;
        private ItemClickListener clickListener;

        public MenuAdapter(Context context) {
            this.context = context;
            groups = new ArrayList<StickerPack>();
        }

        /**
         * Copies the entries instead of keeping the list; null or empty input leaves the menu
         * empty. Each call triggers a full refresh.
         */
        public void addItems(List<StickerPack> list) {
            groups.clear();
            if(list != null && list.size() > 0) {
                groups.addAll(list);
            }
            notifyDataSetChanged();
        }

        /**
         * A full refresh, so both the old and the new highlighted item are redrawn.
         */
        public void setSelectedIndex(int _index) {
            selectedIndex = _index;
            notifyDataSetChanged();
        }

        /**
         * Each holder copies the listener when it is created, so this must be set before holders
         * exist. init does this before setAdapter.
         */
        public void setClickListener(ItemClickListener listener) {
            clickListener = listener;
        }

        @Override
        public int getItemCount() {
            return groups.size();
        }

        @Override
        public MenuViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createMenuHolder(parent, viewType);
        }


        @Override
        public void onBindViewHolder(MenuViewHolder holder, int position) {
            bindHolder(holder, position);
        }

        public MenuViewHolder createMenuHolder(ViewGroup parent, int viewType) {
            int margin = 0;
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_emotion_view_menu, parent, false);
            itemView.setPadding(margin, margin, margin, margin);
            itemView.setFocusable(true);
            // A fixed 56 by 40 dp cell replaces the inflated layout params.
            RecyclerView.LayoutParams lp = new RecyclerView.LayoutParams(ToastHelper.dipToPx(context, 56.0F), ToastHelper.dipToPx(context, 40.0F));
            lp.leftMargin = 0;
            lp.rightMargin = 0;
            lp.topMargin = 0;
            lp.bottomMargin = 0;
            itemView.setLayoutParams(lp);
            return new MenuViewHolder(itemView, clickListener);
        }


        public void bindHolder(MenuViewHolder holder, int position) {

            if(position == selectedIndex) {
                // The theme attribute is looked up on each bind of the selected item;
                // getResourceId yields 0 when it is not set.
                TypedArray typedArray = context.getTheme().obtainStyledAttributes(new int[]{R.attr.emotion_menu_selected});
                int selectedDirectionDrawableId = typedArray.getResourceId(0, 0);
                typedArray.recycle();
                holder.background.setBackgroundResource(selectedDirectionDrawableId);
                holder.background.setVisibility(VISIBLE);
            } else {
                // INVISIBLE keeps the item's space, so the icons don't shift when the selection
                // moves.
                holder.background.setVisibility(INVISIBLE);
            }

            // The first entry is the built-in classic emotion group
            if(position == 0) {
                holder.icon.setImageResource(R.drawable.ic_emotionview_menu_default);
            } else {
                // Owned packs show picSmall; the others show picSmallFade.
                if(groups.get(position).own) {
                    ImageLoaderUtil.displayImage(groups.get(position).picSmall, holder.icon);
                } else {
                    ImageLoaderUtil.displayImage(groups.get(position).picSmallFade, holder.icon);
                }
            }
            holder.root.setTag(groups.get(position));
        }

        public class MenuViewHolder extends RecyclerView.ViewHolder implements OnClickListener {
            private RelativeLayout root;
            private ImageView background;
            private ImageView icon;
            private ItemClickListener clickListener;

            public MenuViewHolder(View itemView, ItemClickListener listener) {
                super(itemView);
                root = (RelativeLayout)itemView.findViewById(R.id.rl_emotionview_menu_root);
                background = (ImageView)itemView.findViewById(R.id.item_emotion_menu_bg);
                icon = (ImageView)itemView.findViewById(R.id.item_emotion_view_icon);
                itemView.setOnClickListener(this);
                clickListener = listener;
            }

            @Override
            public void onClick(View v) {
                if(clickListener != null) {
                    // getAdapterPosition can be RecyclerView.NO_POSITION while a layout change is
                    // pending, and it is passed on unchanged.
                    clickListener.onItemClick(v, getAdapterPosition());
                }
            }
        }
    }

    private void init(Context context) {
        this.context = context;
        root = LayoutInflater.from(context).inflate(R.layout.item_emotionview, this, true);
        classicPicker = (EmotionPickerLayout)root.findViewById(R.id.classic_view);
        vipPicker = (EmotionVipPickerLayout)root.findViewById(R.id.vip_view);
        menuRecycler = (RecyclerView)root.findViewById(R.id.emotion_view_recyclerview);
        LinearLayoutManager llm = new LinearLayoutManager(context);
        llm.setOrientation(LinearLayoutManager.HORIZONTAL);
        menuRecycler.setLayoutManager(llm);
        menuRecycler.setHasFixedSize(true);
        menuRecycler.setClipToPadding(false);
        // menuAdapter is still null here, so only the padding and layout request take effect.
        resetLayout();
        emotionGroups = EmoticonManager.getInstance(context).getEmoticonList(context);

        menuAdapter = new MenuAdapter(context);
        menuAdapter.addItems(emotionGroups);
        menuAdapter.setClickListener(new EmotionGroupSelectListener(this));

        menuRecycler.setAdapter(menuAdapter);

        buyButton = (RelativeLayout)root.findViewById(R.id.emotion_view_buy);
        buyButton.setOnClickListener(this);
    }

    public void refreshGroups(Context context) {
        emotionGroups = EmoticonManager.getInstance(context).reloadEmoticons(context);
        if(null != menuAdapter) {
            menuAdapter.addItems(emotionGroups);
        }

        // Falls back to the first pack when the reloaded list is shorter than the current index.
        if(selectedIndex >= emotionGroups.size()){
            vipPicker.setVipEmotionGroup(emotionGroups.get(0));
        } else {
            vipPicker.setVipEmotionGroup(emotionGroups.get(selectedIndex));
        }
    }

    public void resetLayout() {
        menuRecycler.setPadding(0, 0, 0, 0);
        menuRecycler.requestLayout();
        if(null != menuAdapter) {
            menuAdapter.notifyDataSetChanged();
        }
    }

    public void setOnEmotionClickListener(EmotionPanelListener listener) {
        this.listener = listener;
    }

    /**
     * Only the EditText is handed to the pickers. The classic picker's own show is not called, so
     * its shown flag and listener are left untouched.
     */
    public void show(EditText editText) {
        classicPicker.setHolderEditText(editText);
        vipPicker.setHolderEditText(editText);
        this.setVisibility(VISIBLE);
        shown = true;
        if (listener != null) listener.onShow();
    }

    public void hide() {
        shown = false;
        this.setVisibility(GONE);
        if (listener != null) listener.onHide();
    }

    public boolean isShowing() {
        return shown;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.emotion_view_buy:
                // Opens the mall face-groups path as an authenticated URL in
                // WebNativeLikeActivity.
                WebNativeLikeActivity.start(getContext(), BaseApi.buildAuthUrl(getContext(), "/mall/face_groups"));
                break;
            default:
                break;
        }
    }
}
