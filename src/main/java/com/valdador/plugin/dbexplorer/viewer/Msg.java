package com.valdador.plugin.dbexplorer.viewer;

/**
 * Odpowiedź dla strony: powodzenie albo komunikat błędu.
 */
public class Msg {
	String message;
	boolean success;

	public Msg() {
		this.success = true;
	}

	public Msg(String message, boolean success) {
		this.message = message;
		this.success = success;
	}
}
