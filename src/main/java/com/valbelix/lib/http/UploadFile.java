package com.valbelix.lib.http;

/**
 * One file of a multipart upload: the file's path and the form field it is sent under.
 */
public class UploadFile {

	public final String path;
	public final String fieldName;

	public UploadFile(String path, String fieldName) {
		this.path = path;
		this.fieldName = fieldName;
	}
}
