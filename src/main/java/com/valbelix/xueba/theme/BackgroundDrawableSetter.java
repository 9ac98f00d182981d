/*
 * Sets a view's background to the drawable that the style resourceId assigns to attrId.
 */
package com.valbelix.xueba.theme;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.View;

public class BackgroundDrawableSetter extends ThemeSetter {
	
	public BackgroundDrawableSetter(View view, int attr){
		super(view, attr);
	}
	
	public BackgroundDrawableSetter(int resId, int attr){
		super(resId, attr);
	}

	@Override
	public void applyTheme(Resources.Theme theme, int resourceId) {
		if(null != view){
			TypedArray a = theme.obtainStyledAttributes(resourceId, new int[]{attrId});
			// A missing attribute gives id 0, which getDrawable rejects with
			// Resources.NotFoundException. The array is recycled only after the id is read.
			int id = a.getResourceId(0, 0);
			Drawable drawable = view.getResources().getDrawable(id);
			a.recycle();
			view.setBackgroundDrawable(drawable);
		}
	}

}
