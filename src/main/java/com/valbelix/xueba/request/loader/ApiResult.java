/*
 * Describes an API call's outcome as a type constant plus an optional code, message and data.
 * Because every constructor is private, it is built only through the of overloads.
 */
package com.valbelix.xueba.request.loader;

public class ApiResult {
	/**
	 * ApiTask.parseResponse produces ERROR, MESSAGE, CHALLENGE_FAILED, CHALLENGE_REQUEST and
	 * SPECIFIC, and ApiTask.onResult toasts for UNLOGIN, MESSAGE and INTERNET_ERROR.
	 */
	public static final int TYPE_ERROR = 0x01;
	public static final int TYPE_INTERNET_ERROR = 0x02;
	public static final int TYPE_MESSAGE = 0x03;
	public static final int TYPE_CHALLENGE_FAILED = 0x04;
	public static final int TYPE_CHALLENGE_REQUEST = 0x05;
	public static final int TYPE_UNLOGIN = 0x06;
	public static final int TYPE_SPECIFIC = 0x07;
	
	public int type;
	/**
	 * Stays 0 when an of overload without a code is used.
	 */
	public int code;
	public String message;
	/**
	 * For the two challenge types from parseResponse, this holds the image_url string.
	 */
	public Object data;
	
	private ApiResult(int type){
		this.type = type;
	}
	
	private ApiResult(int type, String message){
		this.type = type;
		this.message = message;
	}
	
	private ApiResult(int type, String message, Object data){
		this.type = type;
		this.message = message;
		this.data = data;
	}
	
	private ApiResult(int type, int code){
		this.type = type;
		this.code = code;
	}
	
	private ApiResult(int type, int code, String message){
		this.type = type;
		this.code = code;
		this.message = message;
	}
	
	private ApiResult(int type, int code, String message, Object data){
		this.type = type;
		this.code = code;
		this.message = message;
		this.data = data;
	}

	public static ApiResult of(int type){
		return new ApiResult(type);
	}
	
	public static ApiResult of(int type, int code){
		return new ApiResult(type, code);
	}
	
	public static ApiResult of(int type, String message){
		return new ApiResult(type, message);
	}
	
	public static ApiResult of(int type, int code, String message){
		return new ApiResult(type, code, message);
	}
	
	public static ApiResult of(int type, String message, Object data){
		return new ApiResult(type, message, data);
	}
	
	public static ApiResult of(int type, int code, String message, Object data){
		return new ApiResult(type, code, message, data);
	}
}
