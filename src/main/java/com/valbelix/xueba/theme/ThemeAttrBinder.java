package com.valbelix.xueba.theme;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds views inside one root to theme attributes, by view id. The root may be a layout or an
 * adapter view (ListView, GridView, ViewPager ...), whose rows repeat the same ids: every view
 * of the subtree that carries a bound id is themed. Handed to ThemeManager.ThemeBuilder as a
 * setter, so the bindings are applied again each time the page switches day/night theme.
 */
public class ThemeAttrBinder extends ThemeSetter {

	private static final int BACKGROUND = 0;
	private static final int TEXT_COLOR = 1;
	private static final int HINT_COLOR = 2;

	/** {kind, viewId, attrId} */
	private final List<int[]> bindings = new ArrayList<int[]>();

	public ThemeAttrBinder(View root) {
		super(root, 0);
	}

	private ThemeAttrBinder add(int kind, int viewId, int attrId) {
		bindings.add(new int[]{kind, viewId, attrId});
		return this;
	}

	/**
	 * Background from the attribute: a colour is set as the background colour, a reference (a
	 * drawable, a selector or a colour resource) as the background resource.
	 */
	public ThemeAttrBinder bindBackground(int viewId, int attrId) {
		return add(BACKGROUND, viewId, attrId);
	}

	public ThemeAttrBinder background(int viewId, int attrId) {
		return bindBackground(viewId, attrId);
	}

	public ThemeAttrBinder setBackgroundAttr(int viewId, int attrId) {
		return bindBackground(viewId, attrId);
	}

	public ThemeAttrBinder bind(int viewId, int attrId) {
		return bindBackground(viewId, attrId);
	}

	public ThemeAttrBinder bindBackgroundColor(int viewId, int attrId) {
		return bindBackground(viewId, attrId);
	}

	public ThemeAttrBinder backgroundColor(int viewId, int attrId) {
		return bindBackground(viewId, attrId);
	}

	public ThemeAttrBinder setBackgroundColorAttr(int viewId, int attrId) {
		return bindBackground(viewId, attrId);
	}

	public ThemeAttrBinder setBackgroundColor(int viewId, int attrId) {
		return bindBackground(viewId, attrId);
	}

	public ThemeAttrBinder bindColor(int viewId, int attrId) {
		return bindBackground(viewId, attrId);
	}

	public ThemeAttrBinder bindBackgroundDrawable(int viewId, int attrId) {
		return bindBackground(viewId, attrId);
	}

	public ThemeAttrBinder backgroundDrawable(int viewId, int attrId) {
		return bindBackground(viewId, attrId);
	}

	public ThemeAttrBinder setBackgroundDrawable(int viewId, int attrId) {
		return bindBackground(viewId, attrId);
	}

	public ThemeAttrBinder bindDrawable(int viewId, int attrId) {
		return bindBackground(viewId, attrId);
	}

	public ThemeAttrBinder drawable(int viewId, int attrId) {
		return bindBackground(viewId, attrId);
	}

	public ThemeAttrBinder backgroundResource(int viewId, int attrId) {
		return bindBackground(viewId, attrId);
	}

	public ThemeAttrBinder bindItemBackground(int viewId, int attrId) {
		return bindBackground(viewId, attrId);
	}

	/**
	 * Text colour of a TextView: a colour, or a reference to a colour (state list) resource.
	 */
	public ThemeAttrBinder bindTextColor(int viewId, int attrId) {
		return add(TEXT_COLOR, viewId, attrId);
	}

	public ThemeAttrBinder textColor(int viewId, int attrId) {
		return bindTextColor(viewId, attrId);
	}

	public ThemeAttrBinder setTextColorAttr(int viewId, int attrId) {
		return bindTextColor(viewId, attrId);
	}

	public ThemeAttrBinder setTextColor(int viewId, int attrId) {
		return bindTextColor(viewId, attrId);
	}

	public ThemeAttrBinder setTextColorListAttr(int viewId, int attrId) {
		return bindTextColor(viewId, attrId);
	}

	/** Hint colour of a TextView (EditText). */
	public ThemeAttrBinder hintColor(int viewId, int attrId) {
		return add(HINT_COLOR, viewId, attrId);
	}

	@Override
	public void applyTheme(Resources.Theme theme, int resourceId) {
		if (null != view && !bindings.isEmpty()) {
			applyTo(view, theme);
		}
	}

	private void applyTo(View v, Resources.Theme theme) {
		int id = v.getId();
		if (id != View.NO_ID) {
			for (int[] binding : bindings) {
				if (binding[1] == id) {
					apply(v, binding[0], binding[2], theme);
				}
			}
		}
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			for (int i = 0; i < group.getChildCount(); i++) {
				applyTo(group.getChildAt(i), theme);
			}
		}
	}

	private static boolean isColor(TypedValue value) {
		return value.type >= TypedValue.TYPE_FIRST_COLOR_INT
				&& value.type <= TypedValue.TYPE_LAST_COLOR_INT;
	}

	private void apply(View v, int kind, int attrId, Resources.Theme theme) {
		TypedValue value = new TypedValue();
		if (!theme.resolveAttribute(attrId, value, true)) {
			return;
		}
		switch (kind) {
		case BACKGROUND:
			if (isColor(value)) {
				v.setBackgroundColor(value.data);
			} else if (value.resourceId != 0) {
				v.setBackgroundResource(value.resourceId);
			}
			break;
		case TEXT_COLOR:
			if (v instanceof TextView) {
				if (isColor(value)) {
					((TextView) v).setTextColor(value.data);
				} else if (value.resourceId != 0) {
					((TextView) v).setTextColor(v.getResources().getColorStateList(value.resourceId));
				}
			}
			break;
		case HINT_COLOR:
			if (v instanceof TextView) {
				if (isColor(value)) {
					((TextView) v).setHintTextColor(value.data);
				} else if (value.resourceId != 0) {
					((TextView) v).setHintTextColor(v.getResources().getColorStateList(value.resourceId));
				}
			}
			break;
		}
	}
}
