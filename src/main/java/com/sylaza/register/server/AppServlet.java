/*
 * Base servlet that only marks the JVM as prepared by setting the "isPrepared" system property
 * when the container initialises it.
 */
package com.sylaza.register.server;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

/**
 * @description App启动类基类  
 *
 */
public class AppServlet extends HttpServlet  {
	private static final long serialVersionUID = -1344449070960175320L;

	public void init(ServletConfig config) throws ServletException {
		 super.init(config);
		 System.setProperty("isPrepared", "true");
	}
 
}
