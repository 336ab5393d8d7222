/*
 * Plugin lifecycle hook: on start it takes the GetDataBases bean from the plugin context and
 * stores it in a static field of HasPermissionsCondition, and stop does nothing.
 */
package com.valdador.plugin.dbexplorer;

import com.valdador.plugin.dbexplorer.viewer.controller.GetDataBases;
import com.valdador.plugin.dbexplorer.viewer.support.HasPermissionsCondition;
import com.valdador.plugin.framework.PluginContext;
import com.valdador.plugin.framework.PluginsException;
import com.valdador.plugin.framework.support.PluginHook;

import org.springframework.beans.factory.annotation.Autowired;

public class Hook implements PluginHook {

	@Autowired
	private PluginContext context;

	/**
	 * Called when plugin is loaded.
	 */
	public void start() throws PluginsException {
		// Set again on each start, replacing any earlier value; stop does not clear it, so the
		// reference outlives an unload.
		HasPermissionsCondition.controller = (GetDataBases) context.getBean(GetDataBases.class);
	}

	/**
	 * Called when plugin is unloaded.
	 */
	public void stop() throws PluginsException {
	}

}
