/*
 * Sets a view's background to the color that attrId resolves to in the given theme; without a view
 * it does nothing.
 */
package com.valbelix.xueba.theme;

import android.content.res.Resources;
import android.view.View;

public class BackgroundColorSetter extends ThemeSetter {
	
	public BackgroundColorSetter(View view, int attr){
		super(view, attr);
	}
	
	public BackgroundColorSetter(int resourceId, int attr){
		super(resourceId, attr);
	}

	@Override
	public void applyTheme(Resources.Theme theme, int resourceId) {
		if(null != view){
			int color = resolveColor(theme);
			view.setBackgroundColor(color);
		}
	}

}
