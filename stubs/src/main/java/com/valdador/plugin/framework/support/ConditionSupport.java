// Stand-in for the host program's plug-in framework (the host can't be had here).
package com.valdador.plugin.framework.support;

/**
 * A condition the host asks before it shows a plug-in's entry in its menu.
 */
public abstract class ConditionSupport {
	public abstract boolean isFulfilled();
}
