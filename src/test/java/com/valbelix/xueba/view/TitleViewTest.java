/*
 * Inflates two app layouts under the day or night theme and checks what TitleView takes from each
 * layout's head_view attributes. These are the title, which buttons show, whether a right text
 * exists, and a background colour set by the theme.
 */
package com.valbelix.xueba.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ContextThemeWrapper;

import com.valbelix.xueba.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The title bar takes its title, buttons and colour from a layout's head_view attributes and the theme. */
@RunWith(RobolectricTestRunner.class)
public class TitleViewTest {

    private static TitleView inflateTitle(int theme, int layout) {
        // Wrapping the application in the theme lets the title's colour come from that theme. The
        // null root inflates the layout without a parent.
        Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), theme);
        return (TitleView) LayoutInflater.from(context).inflate(layout, null).findViewById(R.id.title);
    }

    @Test
    public void headViewAttributesFromTheLayoutSetUpTheBar() {
        Context context = RuntimeEnvironment.getApplication();
        TitleView ask = inflateTitle(R.style.DayTheme, R.layout.activity_question_add);
        assertEquals("提问", ask.titleText.getText().toString());
        assertEquals(View.VISIBLE, ask.leftButton.getVisibility());
        assertEquals(View.VISIBLE, ask.rightButton.getVisibility());
        // A layout that sets no right text leaves the field null, not an empty view.
        assertNull(ask.rightText);
        assertEquals(context.getResources().getColor(R.color.day_title_bg),
                ((ColorDrawable) ask.getBackground()).getColor());

        TitleView friends = inflateTitle(R.style.NightTheme, R.layout.activity_friend);
        assertEquals("添加好友", friends.rightText.getText().toString());
        // Where the right text is used, the right button is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, friends.rightButton.getVisibility());
        assertEquals("", friends.titleText.getText().toString());
        assertEquals(context.getResources().getColor(R.color.night_title_bg),
                ((ColorDrawable) friends.getBackground()).getColor());
    }
}
