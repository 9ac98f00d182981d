/*
 * Collects per-view theme setters through the nested ThemeBuilder and runs them all when the theme
 * changes. Builder calls look each view up in the activity at once and wrap it in a setter. build
 * returns a ThemeManager whose applyTheme sets the activity theme, then passes that theme and the
 * same style id to each setter. Views must be in the activity's layout before the builder calls;
 * otherwise their setters hold a null view and do nothing.
 */
package com.valbelix.xueba.theme;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashSet;
import java.util.Set;

public class ThemeManager {
	
	ThemeBuilder builder;

	private ThemeManager(ThemeBuilder builder){
		this.builder = builder;
	}
	
	public void applyTheme(int themeResId){
		builder.applyTheme(themeResId);;
	}
	
	public static class ThemeBuilder{
		/**
		 * None of the setter classes overrides equals or hashCode, so two setters for one view
		 * both stay in the set. The order in which they run is not fixed.
		 */
		Set<ThemeSetter> setters = new HashSet<ThemeSetter>();
		Activity activity;

		public ThemeBuilder(Activity activity){
			this.activity = activity;
		}
		
		/**
		 * The fragment must be attached here, because its activity is read only once.
		 */
		public ThemeBuilder(Fragment fragment){
			this.activity = fragment.getActivity();
		}
		
		private View findView(int resourceId){
			return activity.findViewById(resourceId);
		}
		
		public ThemeBuilder backgroundColor(int resourceId, int attrId){
			setters.add(new BackgroundColorSetter(findView(resourceId), attrId));
			return this;
		}
		
		public ThemeBuilder backgroundDrawable(int resourceId, int attrId){
			setters.add(new BackgroundDrawableSetter(findView(resourceId), attrId));
			return this;
		}
		
		public ThemeBuilder textColor(int resourceId, int attrId){
			TextView view = (TextView) findView(resourceId);
			setters.add(new TextColorSetter(view, attrId));
			return this;
		}
		
		/**
		 * Unlike textColor, this reads a color state list from an XML resource rather than one
		 * color.
		 */
		public ThemeBuilder textColorList(int resourceId, int attrId){
			TextView view = (TextView) findView(resourceId);
			setters.add(new TextColorListSetter(view, attrId));
			return this;
		}
		
		public ThemeBuilder hintColor(int resourceId, int attrId){
			EditText view = (EditText) findView(resourceId);
			setters.add(new HintColorSetter(view, attrId));
			return this;
		}
		
		public ThemeBuilder addSetter(ThemeSetter setter){
			setters.add(setter);
			return this;
		}
		
		// Other names the pages use for the methods above.
		public ThemeBuilder background(int resourceId, int attrId){ return backgroundColor(resourceId, attrId); }
		public ThemeBuilder bindBackground(int resourceId, int attrId){ return backgroundColor(resourceId, attrId); }
		public ThemeBuilder addBackground(int resourceId, int attrId){ return backgroundColor(resourceId, attrId); }
		public ThemeBuilder addBackgroundAttr(int resourceId, int attrId){ return backgroundColor(resourceId, attrId); }
		public ThemeBuilder backgroundResource(int resourceId, int attrId){ return backgroundDrawable(resourceId, attrId); }
		public ThemeBuilder drawable(int resourceId, int attrId){ return backgroundDrawable(resourceId, attrId); }
		public ThemeBuilder bindBackgroundDrawable(int resourceId, int attrId){ return backgroundDrawable(resourceId, attrId); }
		public ThemeBuilder itemBackground(int resourceId, int attrId){ return backgroundDrawable(resourceId, attrId); }
		public ThemeBuilder addItemBackground(int resourceId, int attrId){ return backgroundDrawable(resourceId, attrId); }
		public ThemeBuilder addTextColor(int resourceId, int attrId){ return textColor(resourceId, attrId); }
		public ThemeBuilder addTextColorAttr(int resourceId, int attrId){ return textColor(resourceId, attrId); }
		public ThemeBuilder hintTextColor(int resourceId, int attrId){ return hintColor(resourceId, attrId); }
		public ThemeBuilder add(ThemeSetter setter){ return addSetter(setter); }
		public ThemeBuilder addBinder(ThemeSetter setter){ return addSetter(setter); }
		public ThemeBuilder binder(ThemeSetter setter){ return addSetter(setter); }
		/**
		 * Each build or create call returns a new ThemeManager holding this same builder, so
		 * setters added later also run for earlier managers.
		 */
		public ThemeManager create(){ return build(); }
		
		/**
		 * setTheme must run first, because applyToSetters reads activity.getTheme() to get the
		 * theme just set.
		 */
		protected void applyTheme(int resourceId){
			activity.setTheme(resourceId);
			applyToSetters(resourceId);
		}
		
		private void applyToSetters(int resourceId){
			Resources.Theme theme = activity.getTheme();
			for(ThemeSetter setter : setters){
				setter.applyTheme(theme, resourceId);
			}
		}
		
		public ThemeManager build(){
			return new ThemeManager(this);
		}
	}
}
