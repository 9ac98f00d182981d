/*
 * Holds a key string in first and a value string in second.
 */
package com.valbelix.xueba.entity.circle;

public class KeyValuePair {
	public String first;
	public String second;

	public KeyValuePair(String key, String value) {
		this.first = key;
		this.second = value;
	}
}
