/*
 * Servlet that, on container init, marks the JVM as prepared and starts the shared `AppRouter`
 * client.
 */
package com.sylaza.register.server;

import com.sylaza.register.client.AppRouter;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;

import org.apache.log4j.Logger;

/**
 * @descri APP 启动器
 * 
 */
public class WebServlet extends HttpServlet {
	private static final long serialVersionUID = -1344449070960175320L;
	private static final  Logger log = Logger.getLogger(WebServlet.class);
	 
	public void init(ServletConfig config) throws ServletException {
		 super.init(config);
		 System.setProperty("isPrepared", "true");
		 AppRouter client = AppRouter.getClient(); 
		 // A startup `IOException` is only logged, so servlet init still succeeds without a
		 // running client.
		 try {
			client.startup();
		} catch (IOException e) {
			log.error("启动APP客户端失败",e);
		}
	}
}
