/*
 * Probes one application over HTTP and keeps a health flag that turns true only after a run of
 * consecutive 200 responses. The probe executor shares one counter across all runnables and
 * increments it in the finally block after every probe, so it can tell when a round has ended.
 */
package com.sylaza.register.heartbeat;

import com.sylaza.register.RegisterConfig;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

public class HttpRunnable implements Runnable {

	private final static transient Logger log = Logger
			.getLogger(HttpRunnable.class);

	private String name;

	private String url;

	/**
	 * Volatile because the probe thread writes it and the executor's thread reads it.
	 */
	private volatile boolean isOK = false;
	
	private AtomicInteger counter;

	/**
	 * Touched only from run, one probe at a time.
	 */
	private int succ = 0;

	public HttpRunnable(String name, AtomicInteger counter) {
		this.name = name;
		this.counter = counter;
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		return url;
	}

	/**
	 * @param url
	 *            the url to set
	 */
	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return the isOK
	 */
	public boolean isOK() {
		return isOK;
	}

	/**
	 * @param isOK
	 *            the isOK to set
	 */
	public void setOK(boolean isOK) {
		this.isOK = isOK;
	}

	public void run() {
		try {
			String status = HttpClient.request(getUrl(),
					RegisterConfig.heartbeatTimeout);
			if (log.isDebugEnabled()) {
				log.debug("probe " + getName() + " at " + getUrl() + " -> "
						+ status + ", times " + succ);
			}
			if ("200".equals(status)) {
				succ++;
				// If heartbeatSuccCnt is 3, the third 200 in a row sets OK. The count is then held
				// at 3, so one more success keeps the app healthy.
				if (succ >= RegisterConfig.heartbeatSuccCnt) {
					setOK(true);
					succ = RegisterConfig.heartbeatSuccCnt;
				} else {
					setOK(false);
				}
			} else {
				setOK(false);
				// Any other status, or any exception, clears the flag and restarts the streak.
				succ = 0;
			}
		} catch (Exception e) {
			setOK(false);
			succ = 0;
			if (log.isDebugEnabled()) {
				log.debug("APP探测失败" + getName(), e);
			}
		} finally {
			counter.addAndGet(1);
		}
	}
}
