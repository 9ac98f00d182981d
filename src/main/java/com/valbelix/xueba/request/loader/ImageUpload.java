/*
 * Plain holder for an upload's name, subject, body, image URIs, tag and link; the constructor
 * stores the array reference as given.
 */
package com.valbelix.xueba.request.loader;

import android.net.Uri;

public class ImageUpload {
	public String name;
	public String subject;
	public String body;
	public Uri[] images;
	public String tag;
	public String link;
	
	public ImageUpload(String name, String subject, String body, Uri[] images, String tag, String link){
		this.name = name;
		this.subject = subject;
		this.body = body;
		this.images = images;
		this.tag = tag;
		this.link = link;
	}
}
