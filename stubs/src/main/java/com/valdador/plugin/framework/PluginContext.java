// Stand-in for the host program's plug-in framework (the host can't be had here).
package com.valdador.plugin.framework;

import org.springframework.context.ApplicationContext;

/**
 * The plug-in's view of its own Spring context, handed to the plug-in by the host.
 */
public class PluginContext {
	private final ApplicationContext context;

	public PluginContext(ApplicationContext context) {
		this.context = context;
	}

	public <T> T getBean(Class<T> type) {
		return context.getBean(type);
	}
}
