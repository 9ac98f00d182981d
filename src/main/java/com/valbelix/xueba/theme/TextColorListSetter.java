/*
 * Loads the XML color state list that the style resourceId assigns to attrId and sets it as a
 * TextView's text color.
 */
package com.valbelix.xueba.theme;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class TextColorListSetter extends ThemeSetter {
	
	public TextColorListSetter(View view, int attr){
		super(view, attr);
	}
	
	public TextColorListSetter(int resId, int attr){
		super(resId, attr);
	}

	@Override
	public void applyTheme(Resources.Theme theme, int resourceId) {
		if(null != view){
			ColorStateList stateList = null;
			TypedArray a = theme.obtainStyledAttributes(resourceId, new int[]{attrId});
			int id = a.getResourceId(0, 0);
			// The view must be a TextView. getXml runs outside the try, so only parse errors are
			// caught. On a parse error the list stays null and the text color is left unchanged.
			XmlResourceParser parser = view.getResources().getXml(id);
			
			try{
				stateList = ColorStateList.createFromXml(view.getResources(), parser);
			} catch (XmlPullParserException e) {
				e.printStackTrace();
			} catch (IOException e){
				e.printStackTrace();
			} finally {
				parser.close();
			}
			
			a.recycle();
			
			if(null != stateList){
				((TextView)view).setTextColor(stateList);
			}
		}
	}

}
