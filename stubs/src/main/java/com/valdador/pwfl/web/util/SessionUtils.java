// Stand-in for the host program's session service (the host can't be had here).
package com.valdador.pwfl.web.util;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public class SessionUtils {

	/**
	 * The signed-in user of the current request's session (attribute "username"), or null.
	 */
	public static String getLoggedUserName() {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		if (attributes == null) {
			return null;
		}
		return (String) attributes.getAttribute("username", RequestAttributes.SCOPE_SESSION);
	}
}
