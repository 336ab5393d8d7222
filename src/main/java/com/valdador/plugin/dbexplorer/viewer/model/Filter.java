package com.valdador.plugin.dbexplorer.viewer.model;

/**
 * Filtr kolumny: równość, gdy type jest podany, w przeciwnym razie początek wartości (like).
 */
public class Filter {
	/**
	 * Nothing in this class sets these fields, so they stay null unless filled from outside, e.g.
	 * from JSON.
	 */
	String key;
	String value;
	String type;

	public String getKey() {
		return key;
	}

	public String getValue() {
		return value;
	}

	public String getType() {
		return type;
	}
}
