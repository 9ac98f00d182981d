/*
 * Parses a card's title, content and picture from JSON, and declares four card type constants.
 */
package com.valbelix.xueba.entity;

import org.json.JSONObject;

public class CardInfo {
	public String title;
	public String content;
	public String pic;
	
	/**
	 * A missing key leaves its field as an empty string.
	 */
	public CardInfo(JSONObject jsonObject){
		this.title = jsonObject.optString("title");
		this.content = jsonObject.optString("content");
		this.pic = jsonObject.optString("pic");
	}
	
	public enum CardType{
		STUDY_FAILED,SLEEP_FAILED,STUDY_SUCCESS,TOMATO_CARD
	}
}
