/*
 * Registers this application in ZooKeeper as an ephemeral node whose path is derived from its
 * name. `registe` opens a session and blocks until the first watcher event arrives. `process` is
 * the session watcher: on a connected state event it (re)creates the node, on expiry it closes and
 * reconnects through `reset`/`registe`, and on disconnect it only logs. Because the node is
 * ephemeral, ZooKeeper removes it when the session ends.
 */
package com.sylaza.register.zk;

import com.sylaza.register.RegisterCode;
import com.sylaza.register.RegisterConfig;
import com.sylaza.register.RegisterException;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

/**
 * @descri  应用节点 连接到数据中心 并创建节点
 *  
 */

public class AppZNode implements Watcher,ZNode {

	private static final Logger log = Logger.getLogger(AppZNode.class);

	private String name;
	private String connectString;
	private int sessionTimeout;
	private String path;
	private ZooKeeper zk;
	/**
	 * Replaced on each `registe` and counted down by `process`.
	 */
	private CountDownLatch lock;
	//尝试创建临时节点的次数
	private AtomicInteger retryCreateCount = new AtomicInteger(0);
	//注册中心事件计数
	private long counter = -1;

	public AppZNode(String name,String connectString,int sessionTimeout){
		this.name = name;
		this.connectString = connectString;
		this.sessionTimeout = sessionTimeout;

		int idx = name.lastIndexOf("-");
		if(idx ==-1){
			throw RegisterException.create(RegisterCode.ErrorCode.ConfigFormatError, name);
		}

		// For example, "app-node01-srv01" gives ROOT + "/app/node01/app-node01-srv01".
		path = RegisterConfig.ROOT+"/"+name.substring(0, idx).replaceAll("-", "/")+"/"+name;
	}

	/**
	 * Does nothing while a session exists. `reset` nulls `zk` first so that a new session is
	 * opened.
	 */
	public void registe() throws IOException {
		if(null==zk){
			long start = System.currentTimeMillis();
			lock = new CountDownLatch(1);
			zk = new ZooKeeper(connectString,sessionTimeout,this);
			try {
				lock.await();
			} catch (InterruptedException e) {
				return;
			} finally {
				log.info("连接注册中心完成，耗时" + (System.currentTimeMillis() - start) + "ms");
			}
		}
	}

	public void close() throws InterruptedException{
		if(null!=zk){
			zk.close();
		}
	}

	/**
	 * Creates the ephemeral node, deleting any existing one first. On failure it sleeps 100 ms and
	 * retries recursively, stopping after the counter passes 100; a success sets it back to 0.
	 */
	private void createNode(){
		if(retryCreateCount.get()>100){
			log.error("尝试创建App临时节点100次后仍未成功，请检查注册中心");
			return;
		}
		String node = null;
		try {
			// A node left at the path is deleted by its version before the create, so the new node
			// belongs to this session. It is created with no data and an open ACL.
			Stat stat = zk.exists(path, false);
			if(null==stat){
				node = zk.create(path, null, ZooDefs.Ids.OPEN_ACL_UNSAFE , CreateMode.EPHEMERAL);
			} else {
				zk.delete(path,stat.getVersion());
				node = zk.create(path,null,ZooDefs.Ids.OPEN_ACL_UNSAFE , CreateMode.EPHEMERAL);
			}
		} catch (Exception e) {
          // `getAndAdd` logs the count before incrementing, so the first failure logs 0. Counts
          // 0..100 allow 101 attempts.
          log.error("第"+retryCreateCount.getAndAdd(1)+"次创建App临时节点"+path+"失败，尝试重新创建",e);
          try {
			Thread.sleep(100L);
		  } catch (Exception e1) {}
		  createNode();
		  return;
		}

		if(log.isInfoEnabled()){
			log.info("成功创建临时节点"+node+","+retryCreateCount.get()); 
		}
		retryCreateCount.set(0);

		SimpleDateFormat sdf = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss");
		String time = sdf.format(new Date(System.currentTimeMillis())); 
		// Overwrites the "true" value set by the servlets with the registration time.
		System.setProperty("isPrepared", "StartTime:"+time);
	 
	}

	/**
	 * Closing and nulling `zk` lets `registe` build a new session and a new latch.
	 */
	private void reset(){
		try {
			if(null!=zk){
				zk.close();
				zk = null;
			}
			registe(); //重新注册
		} catch (Exception e) {
			log.error("注册中心重连异常",e);
		}
	}

	public void process(WatchedEvent event) {
		Watcher.Event.KeeperState stat = event.getState();
		// Starts at -1 so the first event logs as 0.
		counter =counter+1;
		if(log.isDebugEnabled()){
			log.debug("注册中心连接状态:"+event+", count "+counter);
		}
		try {
			if(Watcher.Event.KeeperState.Expired.equals(stat)){
				if(log.isDebugEnabled()){
					log.debug("注册中心准备重连"); 
				}
				reset();
				if(log.isInfoEnabled()){
					log.info("注册中心自动重连成功!");
				}
			} else if(Watcher.Event.KeeperState.SyncConnected.equals(stat)){
				// Type None marks a session state change rather than a node event, so the node is
				// recreated on each connect.
				if(Watcher.Event.EventType.None.equals(event.getType())){ 
                     createNode();
				}
			} else if(Watcher.Event.KeeperState.Disconnected.equals(stat)){
				log.error("注册中心网络异常");
			}
		}finally{
			// Every event, whatever its state, releases the latch, so `registe` returns on the
			// first event even if that event is not a connect.
			lock.countDown(); //释放锁		 
		}
	}

	public String getPath() {
		return path;
	}

	public String getName() {
		return name;
	}

    /**
     * Registers six sample nodes under two parent paths, then sleeps forever so their sessions,
     * and with them the ephemeral nodes, stay alive.
     */
    public static void main(String [] args) throws IOException, KeeperException, InterruptedException{
		String connectString = RegisterConfig.registerServers;
		String name = "app-node01-srv01";
		AppZNode node = new AppZNode(name,connectString,RegisterConfig.registerSessionTimeout);
		node.registe();
		 
		name = "app-node01-srv02";
		node = new AppZNode(name,connectString,RegisterConfig.registerSessionTimeout);
		node.registe();
		
		name = "app-node01-srv03";
		node = new AppZNode(name,connectString,RegisterConfig.registerSessionTimeout);
		node.registe();
		
		name = "app-node02-srv01";
		node = new AppZNode(name,connectString,RegisterConfig.registerSessionTimeout);
		node.registe();
		
		name = "app-node02-srv02";
		node = new AppZNode(name,connectString,RegisterConfig.registerSessionTimeout);
		node.registe();
		
		name = "app-node02-srv03";
		node = new AppZNode(name,connectString,RegisterConfig.registerSessionTimeout);
		node.registe();
		
		while(true){
			Thread.sleep(Long.MAX_VALUE);
		}
	}

}
