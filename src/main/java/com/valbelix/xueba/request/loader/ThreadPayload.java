/*
 * Holds name, subject, body, image URIs, tag, link and extra, all set by the constructor; unlike
 * in TextUpload, extra is a constructor argument here.
 */
package com.valbelix.xueba.request.loader;

import android.net.Uri;

public class ThreadPayload {
	public String name;
	public String subject;
	public String body;
	public Uri[] images;
	public String tag;
	public String link;
	public String extra;
	
	public ThreadPayload(String name, String subject, String body, 
			Uri[] images, String tag, String link, String extra) {
		this.name = name;
		this.subject = subject;
		this.body = body;
		this.images = images;
		this.tag = tag;
		this.link = link;
		this.extra = extra;
	}
}
