/*
 * Stand-in for pl.droidsonroids.gif.d_2, a shrunk-name GifDrawable subclass of android-gif-drawable
 * whose (String path) constructor throws nothing (the library's own GifDrawable(String) throws
 * IOException). Shows the file's first frame, or nothing when the file cannot be read.
 */
package pl.droidsonroids.gif;

public class d_2 extends GifDrawable {

    public d_2(String path) {
        super(decodeFirstFrame(path));
    }
}
