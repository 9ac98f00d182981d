/*
 * Base for setters that apply one theme attribute to one view. The chosen constructor sets either
 * the view or a resource id.
 */
package com.valbelix.xueba.theme;

import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;

public abstract class ThemeSetter {
	protected View view;
	protected int resourceId;
	protected int attrId;
	
	public ThemeSetter(View view, int attr){
		this.view = view;
		this.attrId = attr;
	}
	
	public ThemeSetter(int resId, int attr){
		resourceId = resId;
		attrId = attr;
	}
	
	protected int getResourceId(){
		return null == view ? resourceId : -1;
	}
	
	protected int resolveColor(Resources.Theme theme){
		TypedValue value = new TypedValue();
		// With resolveRefs true, a reference resolves to its final value. An unknown attribute
		// leaves value.data at 0.
		theme.resolveAttribute(attrId, value, true);
		return value.data;
	}
	
	public abstract void applyTheme(Resources.Theme theme, int resourceId);
}
