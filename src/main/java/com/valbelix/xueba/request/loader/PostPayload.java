/*
 * Holds a post's name, description, category, image URIs, tag and link, each taken from the
 * constructor arguments without checks.
 */
package com.valbelix.xueba.request.loader;

import android.net.Uri;

public class PostPayload {
	public String name;
	public String description;
	public String category;
	public Uri[] images;
	public String tag;
	public String link;
	
	public PostPayload(String name, String description, String category, 
			Uri[] images, String tag, String link) {
		this.name = name;
		this.description = description;
		this.category = category;
		this.images = images;
		this.tag = tag;
		this.link = link;
	}
}
