package com.valdador.plugin.dbexplorer.viewer.model;

/**
 * Kolumna tabeli wysyłana do widoku.
 */
public class Kolumny {
	/**
	 * Serialized as {"text": name}, the shape the viewer tests expect for each column.
	 */
	String text;

	public Kolumny(String text) {
		this.text = text;
	}
}
