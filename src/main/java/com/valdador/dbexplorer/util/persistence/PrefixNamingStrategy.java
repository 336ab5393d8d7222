/*
 * Prepends a fixed prefix and an underscore to every table name Hibernate derives from a class or
 * reads from an explicit table name.
 */
package com.valdador.dbexplorer.util.persistence;

import org.hibernate.cfg.ImprovedNamingStrategy;

public class PrefixNamingStrategy extends ImprovedNamingStrategy {
	
	private final String prefix;
	
	public PrefixNamingStrategy(final String prefix) {
		super();
		this.prefix = prefix;
	}
	
	public String getPrefix() {
		return prefix;
	}
	
	@Override
	public String classToTableName(String className) {
		// For example, prefix "app" and class "UserAccount" give "app_user_account".
		return prefix+"_"+super.classToTableName(className);
	}

	@Override
	public String tableName(String tableName) {
		return prefix+"_"+super.tableName(tableName);
	}
}
