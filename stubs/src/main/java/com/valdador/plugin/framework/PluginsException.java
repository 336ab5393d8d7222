// Stand-in for the host program's plug-in framework (the host can't be had here).
package com.valdador.plugin.framework;

public class PluginsException extends Exception {
	private static final long serialVersionUID = 1L;
}
