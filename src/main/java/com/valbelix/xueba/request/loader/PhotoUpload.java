/*
 * Plain holder for one image URI with a name, text, tag and link, all set by the constructor.
 */
package com.valbelix.xueba.request.loader;

import android.net.Uri;

public class PhotoUpload {
	public String name;
	public Uri image;
	public String text;
	public String tag;
	public String link;
	
	public PhotoUpload(String name, Uri image, String text, String tag, String link) {
		this.name = name;
		this.image = image;
		this.text = text;
		this.tag = tag;
		this.link = link;
	}
}
