// Stand-in for the host program's plug-in framework (the host can't be had here).
package com.valdador.plugin.framework.support;

import com.valdador.plugin.framework.PluginsException;

/**
 * Called by the host when the plug-in is loaded and unloaded.
 */
public interface PluginHook {
	void start() throws PluginsException;

	void stop() throws PluginsException;
}
