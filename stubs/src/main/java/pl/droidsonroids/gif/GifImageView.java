/*
 * Stand-in for pl.droidsonroids.gif.GifImageView (android-gif-drawable): an ImageView. Images set
 * through the inherited setImageURI/setImageDrawable show as still pictures (a GIF shows its first
 * frame), since the library's native decoder cannot run here.
 */
package pl.droidsonroids.gif;

import android.content.Context;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    private boolean freezesAnimation;

    public GifImageView(Context context) {
        super(context);
    }

    /** Kept for callers; the shown frames are still, so there is no animation to freeze. */
    public void setFreezesAnimation(boolean freezesAnimation) {
        this.freezesAnimation = freezesAnimation;
    }
}
