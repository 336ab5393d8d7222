/*
 * Mutable pair of strings, whose value is null until it is assigned.
 */
package com.valdador.plugin.dbexplorer.viewer.model;

public class Rekord {

	
	public String key;
	public String value = null;

}
