/*
 * Sets a TextView's text color to the color that attrId resolves to in the theme; without a view
 * it does nothing.
 */
package com.valbelix.xueba.theme;

import android.content.res.Resources;
import android.widget.TextView;

public class TextColorSetter extends ThemeSetter {
	
	public TextColorSetter(TextView view, int attr){
		super(view, attr);
	}
	
	public TextColorSetter(int resId, int attr){
		super(resId, attr);
	}
	
	@Override
	public void applyTheme(Resources.Theme theme, int resourceId) {
		if(null != view){
			int color = resolveColor(theme);
			((TextView)view).setTextColor(color);
		}
	}

}
