/*
 * Shows a list of tool entries taken from CommentListActivity.ToolItem objects, each drawn as a
 * round background, an icon and a label. The list is kept by reference, setItems swaps it and
 * redraws, and each position is cast to ToolItem when it is read.
 */
package com.valbelix.xueba.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbelix.xueba.R;
import com.valbelix.xueba.ui.circle.CommentListActivity;
import com.valbelix.xueba.view.imageview.CircleImageView;

import java.util.List;

public class ToolsAdapter extends BaseAdapter {
    private Context context;
    /**
     * Held as given; each element must be a CommentListActivity.ToolItem or getToolAt throws
     * ClassCastException.
     */
    private List items;

    public ToolsAdapter(Context context, List items) {
        super();
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return getToolAt(position);
    }

    public CommentListActivity.ToolItem getToolAt(int position){
        return (CommentListActivity.ToolItem) items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ToolHolder holder;
        if(view == null) {
            view =
                LayoutInflater.from(context).
                inflate(R.layout.item_post_add_tools, parent, false);
            holder = new ToolHolder();
            holder.clickLayout = (RelativeLayout) view.findViewById(R.id.rl_post_add_click);
            holder.backgroundView = (CircleImageView) view.findViewById(R.id.ci_post_add_bg);
            holder.iconView = (ImageView) view.findViewById(R.id.iv_post_add_icon);
            holder.nameText = (TextView) view.findViewById(R.id.tv_post_add_name);
            view.setTag(holder);
        } else {
            holder = (ToolHolder) view.getTag();
        }

        CommentListActivity.ToolItem item = getToolAt(position);
        // A thumbnail becomes the background and hides the icon; without one the themed background
        // and the icon come back, resetting a recycled row that showed a thumbnail.
        if(item.thumbnail != null){
            holder.backgroundView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.backgroundView.setBackgroundDrawable(new BitmapDrawable(item.thumbnail));
            holder.iconView.setVisibility(View.INVISIBLE);
        } else {
            // Resolved from the current theme on every bind; getResourceId falls back to 0 when
            // the attribute is unset, and the TypedArray is recycled once read.
            TypedArray array = context.getTheme().obtainStyledAttributes(
                new int[] { R.attr.tools_view_image });
            holder.backgroundView.setBackgroundResource(array.getResourceId(0, 0));
            array.recycle();
            holder.iconView.setImageResource(item.iconRes);
            holder.iconView.setVisibility(View.VISIBLE);
        }
        holder.nameText.setText(item.label);
        return view;
    }

    public void setItems(List items){
        // Swaps the reference without copying, then redraws.
        this.items = items;
        this.notifyDataSetChanged();
    }

    static class ToolHolder {
        RelativeLayout clickLayout;
        CircleImageView backgroundView;
        ImageView iconView;
        TextView nameText;
    }
}
