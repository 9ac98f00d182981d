package com.valbelix.xueba.entity;

/**
 * A city of the location picker (data.AreaManager); id is the region code stored as the user's
 * cityId and sent as the school search region.
 */
public class City {
	public String id;
	public String name;
}
