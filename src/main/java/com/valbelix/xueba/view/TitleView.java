/*
 * Title bar built entirely in code on top of BaseTitleView. It places a square leftButton at the
 * left edge, a square rightButton at the right edge and a centred single-line titleText, all sized
 * from the title_view_height dimension. The head_view attributes then set the title and both
 * icons, decide their visibility and decide whether an extra rightText label is added. Finally a
 * TitleBackClickListener is passed to setOnLeftClickListener; setTitle later changes only
 * titleText.
 */
package com.valbelix.xueba.view;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valbelix.lib.util.ToastHelper;
import com.valbelix.xueba.R;

public class TitleView extends BaseTitleView {
    public TextView titleText;
    public TextView rightText;
    /**
     * Pixel height of the bar, read once in initView. It is also the side length of both icon
     * buttons and the size of the title's side margins.
     */
    int titleHeight;

    public TitleView(Context context) {
        super(context);
        initView(context, null);
    }

    public TitleView(Context context, AttributeSet attr) {
        super(context, attr);
        initView(context, attr);
    }

    /**
     * Maps the icon and text mode attribute values to visibilities: 0 is VISIBLE, 1 INVISIBLE and
     * 2 GONE. Callers check the range before indexing.
     */
    private static final int[] visibilityModes={
            VISIBLE,
            INVISIBLE,
            GONE,
    };

    private void initView(Context context, AttributeSet attr) {
        titleHeight = getResources().getDimensionPixelOffset(R.dimen.title_view_height);

        TypedValue typedValue = new TypedValue();
        Theme theme = context.getTheme();
        // Resolves the theme's title_background_color attribute, following references, and uses
        // the resolved data word as the background colour.
        theme.resolveAttribute(R.attr.title_background_color, typedValue, true);
        setBackgroundColor(typedValue.data);
        // Replaces any layout params that came from XML with a match-parent width and the fixed
        // titleHeight.
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, titleHeight));

        leftButton = new ImageView(context);
        leftButton.setBackgroundResource(R.color.title_icon_bg_color);
        leftButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        // Uses the same ids, title_icon and title_right, that the inflated tab headers use for
        // their icons.
        leftButton.setId(R.id.title_icon);
        LayoutParams lp = new LayoutParams(titleHeight, titleHeight);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        addView(leftButton, lp);

        rightButton = new ImageView(context);
        rightButton.setBackgroundResource(R.color.title_icon_bg_color);
        rightButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        rightButton.setId(R.id.title_right);
        lp = new LayoutParams(titleHeight, titleHeight);
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        addView(rightButton, lp);

        titleText = new TextView(context);
        titleText.setTextAppearance(context, R.style.title_txt_style);
        // Padding computed by ToastHelper.dip2px from 6.0F is applied on the left and right only,
        // so the text keeps the full bar height.
        int padding = ToastHelper.dip2px(context, 6.0F);
        titleText.setPadding(padding, 0, padding, 0);
        titleText.setSingleLine();
        titleText.setEllipsize(TextUtils.TruncateAt.END);
        titleText.setGravity(Gravity.CENTER);
        titleText.setId(R.id.title_txt);
        lp = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                titleHeight);
        // Margins equal to titleHeight keep the centred title clear of the two square buttons, and
        // a long title is cut with an ellipsis at its end. For example, with a 48px bar the title
        // can use at most the bar width minus 96px.
        lp.leftMargin = titleHeight;
        lp.rightMargin = titleHeight;
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        addView(titleText, lp);
        TypedArray ta = context.obtainStyledAttributes(attr, R.styleable.head_view);
        // When the view is built from code, attr is null. No icon image is then set, both buttons
        // keep their default visibility and rightText stays null.
        if (attr != null && ta != null) {
            // 标题
            if (ta.hasValue(R.styleable.head_view_head_title)) {
                String title = ta.getString(R.styleable.head_view_head_title);
                setTitle(title);
            }
            // Without the attributes, the back icon goes on the left and the more icon on the
            // right.
            int iconRes1 = ta.getResourceId(R.styleable.head_view_head_left_icon,
                    R.drawable.ic_menu_back);
            leftButton.setImageResource(iconRes1);
            int iconRes2 = ta.getResourceId(R.styleable.head_view_head_right_icon,
                    R.drawable.ic_menu_more);
            rightButton.setImageResource(iconRes2);
            // The left mode defaults to 0 (VISIBLE) and the right mode to 1 (INVISIBLE). An
            // out-of-range value such as 5 fails the check and leaves the visibility as it was.
            int leftIconMode = ta.getInteger(R.styleable.head_view_head_left_icon_mode, 0);
            if (leftIconMode >= 0 && leftIconMode <= 2) {
                leftButton.setVisibility(visibilityModes[leftIconMode]);
            }
            int rightIconMode = ta.getInteger(R.styleable.head_view_head_right_icon_mode, 1);
            if(rightIconMode>=0&&rightIconMode<=2){
                rightButton.setVisibility(visibilityModes[rightIconMode]);
            }
            int rightBtnMode = ta.getInteger(R.styleable.head_view_head_right_text_mode, 1);
            // The text button is added only when head_right_text_mode is 0, the value of VISIBLE. The
            // default 1 adds none, and rightText stays null.
            if (rightBtnMode == visibilityModes[0]) {
                rightText = new TextView(context);
                rightText.setBackgroundResource(R.color.title_icon_bg_color);
                rightText.setTextColor(context.getResources().getColor(R.color.white));
                rightText.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen.txt_item));
                rightText.setId(R.id.title_txt_right);
                padding = ToastHelper.dip2px(context, 9.0F);
                rightText.setPadding(padding, 0, padding, 0);
                rightText.setSingleLine();
                rightText.setEllipsize(TextUtils.TruncateAt.END);
                rightText.setGravity(Gravity.CENTER);
                if (ta.hasValue(R.styleable.head_view_head_right_text)) {
                    String rightValue = ta.getString(R.styleable.head_view_head_right_text);
                    rightText.setText(rightValue);
                }
                this.rightButton.setVisibility(visibilityModes[rightIconMode]);
                lp = new LayoutParams(
                        LayoutParams.WRAP_CONTENT,
                        titleHeight);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                lp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
                // rightText aligns to the same right edge as rightButton and is added after it, so
                // it is drawn on top of that slot.
                addView(rightText, lp);
            }
            ta.recycle();
        }
        // Runs on every construction path, including when attr is null.
        setOnLeftClickListener(new TitleBackClickListener(this));
    }

    public void setTitle(String text) {
        titleText.setText(text);
    }

    /**
     * Takes a string resource id rather than literal text.
     */
    public void setTitle(int resInt) {
        titleText.setText(resInt);
    }
}
