package com.valdador.plugin.dbexplorer.viewer.model;

/**
 * Nazwa i typ kolumny; generated oznacza kolumnę serial/identity.
 */
public class NazwyKolumn {
	String name;
	String type;
	/**
	 * Stays false unless setGenerated(true) is called, e.g. for a serial id column.
	 */
	boolean generated;

	public NazwyKolumn(String name, String type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setGenerated(boolean generated) {
		this.generated = generated;
	}
}
