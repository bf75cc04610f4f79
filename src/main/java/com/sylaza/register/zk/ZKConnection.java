/*
 * Holds one ZooKeeper session for a ConnectEventListener: connect() waits for the first
 * SyncConnected event, whose handling calls onWatched() and releases the latch, then checks the
 * state and calls onConnected(). Session expiry or a disconnect calls reset(), which closes the
 * client and connects again, retrying every second and ending the process after
 * RegisterConfig.clientMaxRetryTimes failures in a row.
 */
package com.sylaza.register.zk;

import com.sylaza.register.RegisterConfig;
import com.sylaza.register.zk.event.ConnectEventListener;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

public class ZKConnection 
	implements Watcher{

	private static final Logger log = Logger.getLogger(ZKConnection.class);
	
	private ZooKeeper zk;
	private CountDownLatch lock;
	/**
	 * Counts reconnect attempts that failed in a row; reset() sets it back to 0 after a success.
	 */
	private long reConnectCount = 0;
	
	private ConnectEventListener listener;
	
	public void registerConnectEventListener(ConnectEventListener listener){
		this.listener = listener;
	}
	
	public void connect() throws IOException{
		if(null == zk){
			long start = System.currentTimeMillis();
			this.lock = new CountDownLatch(1);
			try{
				this.zk = new ZooKeeper(RegisterConfig.registerServers, RegisterConfig.registerSessionTimeout, this);
				// Waits at most the session timeout plus one second and does not throw on timeout;
				// the state check below decides the outcome.
				this.lock.await(RegisterConfig.registerSessionTimeout + 1000, TimeUnit.MILLISECONDS);
				
				if(ZooKeeper.States.CONNECTED != zk.getState()){
					throw new IOException("注册中心" + RegisterConfig.registerServers + "连接超时 " + RegisterConfig.registerSessionTimeout + " ms");
				}
				
				if(null != this.listener){
					this.listener.onConnected();
				}
				
				if(log.isInfoEnabled()){
					log.info("连接注册中心完成，耗时" + (System.currentTimeMillis() - start) + "ms");
				}
			}catch(Exception e){
				// Every failure, including the timeout above, comes out as IOException; reset()
				// counts it as a failed retry. The client is closed so that a later call connects anew.
				try{
					close();
				}catch(InterruptedException ie){}
				throw new IOException(e.getMessage(), e);
			}
		}
	}
	
	public void process(WatchedEvent event) {
		Event.KeeperState stat = event.getState();
		if(log.isDebugEnabled()){
			log.debug("注册中心连接状态:" + event);
		}
		
		if (Event.KeeperState.Expired.equals(stat)) {
			if(log.isDebugEnabled()){
				log.debug("注册中心准备重连");
			}
			
			try{
				reset();
			
				if(log.isInfoEnabled()){
					log.info("注册中心自动重连成功!");
				}
				
			}catch(Exception e){
				log.error("自动注销失败",e);
			}
		} else if (Event.KeeperState.SyncConnected.equals(stat)) {
			if (Event.EventType.None.equals(event.getType())) {
				try{
					if(null != listener){
						this.listener.onWatched();
					}
				}catch(Exception e){
					log.error("注册中心首次同步配置异常", e);
					return;
				}finally{
					// Counting down in finally keeps connect() from waiting the full timeout when
					// onWatched() throws.
					this.lock.countDown();
				}
			}
		}else if (Event.KeeperState.Disconnected.equals(stat)) {
			log.error("注册中心网络异常，尝试重连");
			reset();
		}
	}
	
	/**
	 * Retries by calling itself. With clientMaxRetryTimes = 3, three failures raise the count to
	 * 3, and the next call exits with status 1.
	 */
	public void reset(){
		if(reConnectCount >= RegisterConfig.clientMaxRetryTimes){
			log.error("客户端尝试重连注册中心已达最大次数"+RegisterConfig.clientMaxRetryTimes+"，进程退出");
			System.exit(1);
			return;
		}
		
		try{
			if(null != this.zk){
				this.zk.close();
				this.zk = null;
			}
			
			connect();
			
			reConnectCount = 0;
			
		}catch(Exception e){
			reConnectCount += 1;
			
			log.error("第" + reConnectCount + "次重连失败", e);
			
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e1) {}
			
			reset();
		}
	}
	
	/**
	 * Nulling zk lets the next connect() build a fresh client.
	 */
	public void close() throws InterruptedException {
		if(null != zk){
			zk.close();
			zk = null;
		}
	}

	public ZooKeeper getZooKeeper() {
		return zk;
	}
	
	/**
	 * Connects once and then keeps the process alive so watcher events can be observed.
	 */
	public static void main(String args[]) throws IOException{
		ZKConnection conn = new ZKConnection();
		conn.connect();
		
		try {
			Thread.sleep(Long.MAX_VALUE);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
