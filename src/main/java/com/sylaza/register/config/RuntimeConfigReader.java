/*
 * Keeps the routing node's data pushed into RuntimeConfigData through a ZooKeeper session with its
 * own watcher. On connected events the watcher re-arms a watch with an async exists and, when the
 * event reports a data change, fetches the node and passes the bytes to send. On session expiry it
 * closes the handle, reconnects and reads the node once. Callbacks run on the ZooKeeper client's
 * event thread, and the reads set no watch, so watching relies on the exists call in processData.
 */
package com.sylaza.register.config;

import com.sylaza.register.RegisterCode;
import com.sylaza.register.RegisterConfig;
import com.sylaza.register.RegisterException;

import java.io.IOException;

import org.apache.log4j.Logger;
import org.apache.zookeeper.AsyncCallback;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

/**
 * 运行时配置读取器 内存数据和实际数据同步：
 * 
 * @see RuntimeConfigWatcher
 * 
 */
public class RuntimeConfigReader {
	private static final Logger log = Logger
			.getLogger(RuntimeConfigReader.class);

	/**
	 * Null until start; replaced by a new handle after session expiry, and callbacks read the
	 * field when they run.
	 */
	private ZooKeeper zk = null;

	private String hosts;

	private String path = RegisterConfig.RCRouting;

	private int sessionTimeout;

	public RuntimeConfigReader(String hosts, int sessionTimeout) {
		this.hosts = hosts;
		this.sessionTimeout = sessionTimeout;
	}

	public void start() throws IOException {
		// A second start while a handle exists does nothing; the expiry path nulls the field first
		// so start builds a new one.
		if (null == zk) {
			this.zk = new ZooKeeper(this.hosts, this.sessionTimeout,
					new RuntimeConfigWatcher());
		}
	}

	class RuntimeConfigWatcher implements Watcher {

		/**
		 * Starts at -1 so the first event logs count 0.
		 */
		private long counter = -1;

		public RuntimeConfigWatcher() {

		}

		public void process(WatchedEvent event) {

			Watcher.Event.KeeperState state = event.getState();
			this.counter++;
			if (log.isDebugEnabled()) {
				log.debug("注册中心连接状态:" + state + ", count "
						+ this.counter);
			}

			// An expired session cannot be resumed, so the old handle is closed and a new
			// ZooKeeper instance with a new watcher is created. The node is then read again, since a
			// change made while the session was expired fired no watch.
			if (Watcher.Event.KeeperState.Expired.equals(state)) {
				// 返回超时时，重新连接zookeeper
				if (log.isDebugEnabled()) {
					log.debug("注册中心准备重连");
				}
				try {
					zk.close();
					zk = null;

					RuntimeConfigReader.this.start();
					RuntimeConfigReader.this.read(path);
					
					if (log.isDebugEnabled()) {
						log.debug("注册中心自动重连成功!");
					}
					
				} catch (InterruptedException e) {
					log.error("自动注销失败", e);
				} catch (IOException e) {
					log.error("自动重连失败", e);
				}
			} else if (Watcher.Event.KeeperState.SyncConnected.equals(state)) {
				// The first connection event has type None, so it only arms the watch; data is
				// fetched on later NodeDataChanged events.
				processData(event.getType());
			} else if (Watcher.Event.KeeperState.Disconnected.equals(state)) {
				log.error("注册中心网络异常");
			}
		}
	}

	private void processData(final Watcher.Event.EventType type) {

		// Passing true registers the default watcher, this RuntimeConfigWatcher, for the next
		// change on the path, since ZooKeeper watches fire only once.
		this.zk.exists(path, true, new AsyncCallback.StatCallback() {
			public void processResult(int rc, String path, Object ctx,
					Stat stat) {

				// Decides by the triggering event's type, not the exists result; the fetch itself
				// sets no watch.
				if (Watcher.Event.EventType.NodeDataChanged.equals(type)) {
					zk.getData(path, false, new AsyncCallback.DataCallback() {
						public void processResult(int rc, String path,
								Object ctx, byte[] data, Stat stat) {
							String result = "OK";
							try {
								// A null stat means the read failed, e.g. the node is gone; the
								// error is logged and nothing is sent.
								if (null == stat) {
									throw RegisterException.create(
											RegisterCode.ErrorCode.PathNotExists, "");
								}

								RuntimeConfigReader.this.send(data);
							} catch (Exception ex) {
								result = "ERROR, " + ex.getMessage();
								log.error(result, ex);
							} finally {
								if (log.isDebugEnabled()) {
									log.debug("get "
											+ path
											+ " data "
											+ (null == data ? null : new String(data))
											+ " at version "
											+ (null == stat ? -1 : stat.getVersion())
											+ " "
											+ result);
								}
							}
						}
					}, ctx);
				}
			}
		}, this);
	}

	/**
	 * 异步读取数据
	 * 
	 * @param path
	 * @throws RegisterException
	 */
	public void read(final String path) throws RegisterException {
		// start must have been called first.
		if (null == this.zk) {
			throw RegisterException.create(RegisterCode.ErrorCode.ZKNotInitialized, "");
		}

		// Results arrive asynchronously after read returns, so read failures show only in the log.
		this.zk.exists(path, false, new AsyncCallback.StatCallback() {
			public void processResult(int rc, String path, Object ctx,
					Stat stat) {

				zk.getData(path, false, new AsyncCallback.DataCallback() {
					public void processResult(int rc, String path, Object ctx,
							byte[] data, Stat stat) {
						String result = "OK";
						try {
							if (null == stat) {
								throw RegisterException.create(
										RegisterCode.ErrorCode.PathNotExists, "");
							}

							RuntimeConfigReader.this.send(data);
						} catch (Exception ex) {
							result = "ERROR, " + ex.getMessage();
							log.error(result, ex);
						} finally {
							if (log.isDebugEnabled()) {
								log.debug("get "
										+ path
										+ " data "
										+ (null == data ? null : new String(data))
										+ " at version "
										+ (null == stat ? -1 : stat.getVersion())
										+ " "
										+ result);
							}
						}
					}
				}, ctx);

			}
		}, this);
	}

	/**
	 * 自定义发送方法
	 * 
	 * @param data
	 */
	public void send(byte[] data) {
		// Only the routing payload is handled; createRouting ignores bytes equal to the last
		// stored ones.
		RuntimeConfigData.getInstance().createRouting(data);
	}

	public static void main(String[] args) throws IOException,
			InterruptedException {
		String hosts = RegisterConfig.registerServers;

		RuntimeConfigReader reader = new RuntimeConfigReader(hosts, 10000);

		reader.start();

		while (true) {
			// Keeps the demo process alive while the ZooKeeper threads deliver events.
			Thread.sleep(Long.MAX_VALUE);
		}
	}
}
