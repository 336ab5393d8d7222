package com.valdador.plugin.dbexplorer.viewer.model;

/**
 * Filtr zakresu kolumny: od value do value2.
 */
public class RangeFilter {
	String key;
	String value;
	/**
	 * Either bound may be left out; the export test sends urodzony with value only.
	 */
	String value2;

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public String getValue2() {
		return value2;
	}
}
