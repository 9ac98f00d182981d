/*
 * Sets an EditText's hint color to the color that attrId resolves to in the theme; without a view
 * it does nothing.
 */
package com.valbelix.xueba.theme;

import android.content.res.Resources;
import android.widget.EditText;

public class HintColorSetter extends ThemeSetter {
	
	public HintColorSetter(int resourceId, int attr){
		super(resourceId, attr);
	}
	
	public HintColorSetter(EditText view, int attr){
		super(view, attr);
	}

	@Override
	public void applyTheme(Resources.Theme theme, int resourceId) {
		if(null != view){
			int color = resolveColor(theme);
			((EditText)view).setHintTextColor(color);
		}
	}

}
