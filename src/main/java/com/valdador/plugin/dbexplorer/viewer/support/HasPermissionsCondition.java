/*
 * Decides whether the logged-in user meets this condition by asking the shared controller for that
 * user's databases. It passes when the second element of the controller's result is a non-empty
 * list. Each answer is cached by user name.
 */
package com.valdador.plugin.dbexplorer.viewer.support;

import com.valdador.plugin.dbexplorer.viewer.controller.GetDataBases;
import com.valdador.plugin.framework.support.ConditionSupport;
import com.valdador.pwfl.web.util.SessionUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HasPermissionsCondition  extends ConditionSupport {
   
    

    /**
     * This must be assigned before the first check. While it is null, the resulting exception
     * makes every check false.
     */
    public static GetDataBases controller;
    
    
    public static final Map <String, Boolean> cache = new ConcurrentHashMap<String, Boolean>();

	@Override
	public boolean isFulfilled() {
		try {
			String userRdn = SessionUtils.getLoggedUserName();
			// Results are cached per user name until the rights change (ChangeUserRights and
			// ChangeUserGroupRights clear the cache).
			if (cache.containsKey(userRdn)) {
				return cache.get(userRdn);
			} else {
				boolean retVal = !((List<?>) controller.wczytajBazy(userRdn).get(1)).isEmpty();
				cache.put(userRdn, retVal);
				return retVal;
			}
		} catch (Exception e) {
			// Failures are not cached, so the next call asks the controller again.
			return false;
		}

	}

}
