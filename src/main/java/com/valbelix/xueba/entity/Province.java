package com.valbelix.xueba.entity;

/**
 * A province of the location picker (data.AreaManager); id is the region code the server also
 * uses for it.
 */
public class Province {
	public String id;
	public String name;
}
