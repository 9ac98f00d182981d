/*
 * Text-only holder whose constructor sets every field except extra, which stays null until
 * assigned directly.
 */
package com.valbelix.xueba.request.loader;

public class TextUpload {
	public String name;
	public String subject;
	public String body;
	public String extra;
	public String tag;
	public String link;
	
	public TextUpload(String name, String subject, String body, String tag, String link) {
		this.name = name;
		this.subject = subject;
		this.body = body;
		this.tag = tag;
		this.link = link;
	}
}
