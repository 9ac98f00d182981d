/*
 * Plain holder of five public fields with no behaviour, marked deprecated.
 */
package com.valbelix.xueba.entity;

@Deprecated
public class LegacyRecord {
	public int id;
	public String title;
	public String body;
	public int count;
	public int level;
}
