/*
 * Holds a post's title, body, image URIs, tag and link; extra is not a constructor argument and
 * stays null until assigned.
 */
package com.valbelix.xueba.request.loader;

import android.net.Uri;

public class PostDraft {
	public String title;
	public String body;
	public Uri[] images;
	public String tag;
	public String link;
	public String extra = null;
	
	public PostDraft(String title, String body, Uri[] images, String tag, String link){
		this.title = title;
		this.body = body;
		this.images = images;
		this.tag = tag;
		this.link = link;
	}
}
