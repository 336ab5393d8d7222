/*
 * Maps the /administration and /viewer requests to views of the same names by returning those view
 * names.
 */
package com.valdador.plugin.dbexplorer;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class DispatcherController {

	@RequestMapping("/administration")
	public String showAdministration() {
		return "administration";
	}

	@RequestMapping("/viewer")
	public String showViewer() {
		return "viewer";
	}
}
