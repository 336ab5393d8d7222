package com.valdador.plugin.dbexplorer.viewer;

import org.hibernate.JDBCException;

/**
 * Odpowiedź dla strony: powodzenie albo komunikat błędu.
 */
public class Msg {
	String message;
	boolean success;

	/**
	 * Success with no message; message stays null.
	 */
	public Msg() {
		this.success = true;
	}

	public Msg(String message, boolean success) {
		this.message = message;
		this.success = success;
	}

	/** The database's own message of a failed statement, else the message of e. */
	public static String komunikat(Exception e) {
		// The page gets the database's own wording, e.g. "ERROR: invalid input syntax for type
		// integer...".
		return e instanceof JDBCException ? ((JDBCException) e).getSQLException().getMessage() : e.getMessage();
	}
}
