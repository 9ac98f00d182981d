/*
 * Lists OptionItem rows, each a label with a radio button. The radio is checked only when the
 * item's value equals the selected value given at construction.
 */
package com.valbelix.xueba.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.valbelix.xueba.R;

import java.util.List;

public class OptionListAdapter extends BaseListAdapter {
    private Object selectedValue;

    @SuppressWarnings("unchecked")
    public OptionListAdapter(Context context, List list, Object selectedValue) {
        super(context, list);
        this.selectedValue = selectedValue;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_select_txt, parent, false);
            OptionViewHolder holder = new OptionViewHolder();
            holder.label = (TextView) convertView.findViewById(R.id.select_name);
            holder.radio = (RadioButton) convertView.findViewById(R.id.select_radio_btn);
            convertView.setTag(holder);
        }

        // The holder is read back from the tag for fresh and recycled rows alike, so the code
        // below serves both.
        OptionViewHolder holder = (OptionViewHolder) convertView.getTag();
        // Every element of the list must be an OptionItem, or this cast throws.
        OptionItem item = (OptionItem) getItem(position);
        holder.label.setText(item.label);
        // A null selectedValue (nothing chosen yet) ticks no row. Both branches set the radio, so
        // a recycled row never keeps a stale tick.
        if (item.value.equals(selectedValue)) {
            holder.radio.setChecked(true);
        } else {
            holder.radio.setChecked(false);
        }

        return convertView;
    }

    /**
     * Element type the list must hold; getView casts each item to it and compares its value with
     * equals.
     */
    public static class OptionItem {
        public Object value;
        public String label;
    }

    static class OptionViewHolder {
        public TextView label;
        public RadioButton radio;
    }
}
