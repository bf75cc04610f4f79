/*
 * Connects to ZooKeeper, loads the routing config stored at RegisterConfig.RCRouting and builds
 * one round-robin array of AppEntity per center, so that the static next() can pick an app for a
 * rule. registe() blocks on a latch until the first connected event reaches process(), which runs
 * start() to load routing, build the arrays and watch every host's children before counting the
 * latch down. A change to the routing node triggers synchronizeAll(), which builds fresh arrays
 * and swaps them in; a change in a host's children marks that host's apps up or down through
 * synchronizeAppEntity(). An expired session closes the client and connects again through
 * registe().
 */
package com.sylaza.register.zk;

import com.sylaza.register.RegisterConfig;
import com.sylaza.register.config.RoutingConfig;
import com.sylaza.register.config.RuntimeConfigData;
import com.sylaza.register.routing.AppEntity;
import com.sylaza.register.routing.RoundRobinArray;
import com.sylaza.register.routing.RoundRobinCode;
import com.sylaza.register.routing.RoundRobinException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.apache.zookeeper.AsyncCallback;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

public class WebZNode implements Watcher, ZNode {

	private static final Logger log = Logger.getLogger(WebZNode.class);
	
	private String name;
	private String path;
	private String connectString;
	private int sessionTimeout;
	
	/**
	 * Static and volatile, so every instance and the static next() read the same values without
	 * locking; synchronizeAll() replaces them as whole references instead of changing them in
	 * place.
	 */
	private static volatile RoutingConfig routing;
	/**
	 * Keyed by center name, as returned by routing.getCenter(ruleName).
	 */
	private static volatile Map<String, RoundRobinArray<AppEntity>> array;
	
	private ZooKeeper zk;
	private CountDownLatch lock;
	
	/**
	 * Starts at -1 so the first event counts as 0; it grows on every event process() receives, not
	 * only on reconnects.
	 */
	private long reConnectCount = -1;
	
	public WebZNode(String name, String connectString, int sessionTimeout){
		this.name = name;
		this.path = RegisterConfig.WEB;
		this.connectString = connectString;
		this.sessionTimeout = sessionTimeout;
	}

	/**
	 * Builds a client only when none exists, then waits until start() counts the latch down, which
	 * its finally block does even when reading the config fails. If interrupted, it returns while
	 * the client keeps connecting.
	 */
	public void registe() throws IOException {
		if(null == zk){
			long start = System.currentTimeMillis();
			this.lock = new CountDownLatch(1);
			// This object is the default watcher: its SyncConnected event of type None runs
			// start().
			this.zk = new ZooKeeper(connectString, sessionTimeout, this);
			try {
				this.lock.await();
			} catch (InterruptedException e) {
				return;
			}finally{
				log.info("连接注册中心完成，耗时" + (System.currentTimeMillis() - start) + "ms");
			}
		}
	}

	public void close() throws InterruptedException {
		if(null != zk){
			zk.close();
		}
	}
	
	public void probe(){
		
	}
	
	/**
	 * Needs the latch created by registe(), since its finally block counts it down.
	 */
	private void start() {
		try{
			// ZooKeeper watches fire once, so this watcher re-arms itself after each event to keep
			// following the routing node.
			Stat stat = zk.exists(RegisterConfig.RCRouting, new Watcher(){
				public void process(WatchedEvent event) {
					if(RegisterConfig.RCRouting.equals(event.getPath())) {
						if(Event.EventType.NodeDataChanged.equals(event.getType())) {
							// Data is fetched asynchronously and the callback applies it through
							// synchronizeAll().
							zk.getData(RegisterConfig.RCRouting, true, new AsyncCallback.DataCallback(){
								public void processResult(int rc, String path, Object ctx, byte[] data, Stat stat) {
									synchronizeAll(data);
								}
							}, this);
						}
					}
					try {
						zk.exists(RegisterConfig.RCRouting, this);
					}catch(Exception e){
						
					}
				}
			});
		
			RuntimeConfigData rcd = RuntimeConfigData.getInstance();
			// The Stat returned by exists() is passed here and filled with the node's current
			// metadata.
			byte[] data = zk.getData(RegisterConfig.RCRouting, false, stat);
			rcd.createRouting(data);
			routing = rcd.getRouting();
			
			array = createAppCenter(routing);
			
			// Runs after both static fields are set, because synchronizeApps() reads them.
			synchronizeApps();
		}catch(Exception e){
			log.error("从注册中心读取配置异常", e);
		}finally{
			this.lock.countDown();
		}
	}
	
	/**
	 * A rule resolves to a center, and the center to its array; either lookup missing raises
	 * RoundRobinException with CenterNotDefined or ArrayNotDefined. The result depends on start()
	 * having set routing and array.
	 */
	public static AppEntity next(String ruleName) throws RoundRobinException, InterruptedException{
		String center = routing.getCenter(ruleName);
		
		if(null == center){
			throw RoundRobinException.create(RoundRobinCode.ErrorCode.CenterNotDefined,  ruleName);
		}
		
		RoundRobinArray<AppEntity> rra = array.get(center);
		if(null == rra){
			throw RoundRobinException.create(RoundRobinCode.ErrorCode.ArrayNotDefined,  center);
		}
		
		return rra.next(RegisterConfig.clientRoundRobinMaxTimes);
	}
	
	/**
	 * Acts only when createRouting(data) returns true. The new map is filled completely before the
	 * swap, so next() keeps using the old arrays until then.
	 */
	private void synchronizeAll(byte[] data){
		RuntimeConfigData rcd = RuntimeConfigData.getInstance();
		if(rcd.createRouting(data)){
			if(log.isInfoEnabled()){
				log.info("监听到全局配置变更，准备同步所有数据");
			}
			
			RoutingConfig newRouting = rcd.getRouting();
			Map<String, RoundRobinArray<AppEntity>> newArray = createAppCenter(newRouting);
			
			Map<String, Set<String>> hosts = newRouting.getHosts();
			Iterator<String> iter = hosts.keySet().iterator();
			while(iter.hasNext()){
				String host = iter.next();
				try {
					// The watches set in synchronizeApps() still cover the old hosts; a host that is
					// new in this config (every host, if start() found no routing) gets the default
					// watch, which process() follows.
					boolean watch = null == routing || !routing.getHosts().containsKey(host);
					List<String> children = zk.getChildren(host, watch);
					synchronizeAppEntity(newRouting, host, newArray, children);
				}catch(Exception e){
					log.error("同步APP异常", e);
				}
			}
			
			array = newArray;
			routing = newRouting;
			
		}
	}
	
	/**
	 * Reads the children without a watch; callers re-arm their own watch after this returns.
	 */
	private void synchronizeHost(String host){
	    if(log.isInfoEnabled()){
	    	log.info("同步" + host + "下所有APP");
	    }
		    
		try{
			List<String> children = zk.getChildren(host, false);
			synchronizeAppEntity(routing, host, array, children);
		}catch(Exception e){
			log.error("同步APP状态异常", e);
		}finally{
			if(log.isInfoEnabled()){
				log.info("完成" + host + "下所有APP的同步");
			}
		}
	}
	
	/**
	 * Gives each host in the routing config its own watcher that keeps the captured host name and
	 * reacts only to child changes on that path.
	 */
	private void synchronizeApps(){
		Map<String, Set<String>> hosts = routing.getHosts();
	    
	    Iterator<String> iter = hosts.keySet().iterator();
	    while(iter.hasNext()){
	    	final String host = iter.next();
		    if(log.isInfoEnabled()){
		    	log.info("同步" + host + "下所有App");
		    }
		    
			try{
				List<String> children = zk.getChildren(host, 
					new Watcher(){
						public void process(WatchedEvent event) {
					    	if(log.isInfoEnabled()){
					    		log.info("注册中心节点变更" + event);
					    	}
							
							if(Event.EventType.NodeChildrenChanged.equals(event.getType())){
								if(host.equals(event.getPath())){
									synchronizeHost(event.getPath());
								}
							}
							try{
								// Re-arms the same watcher, since a child watch is removed once it
								// fires.
								zk.getChildren(event.getPath(), this);
							}catch(Exception e){
								log.error("同步" + event.getPath() + "下所有App异常", e);
							}
						}
				});
				
				synchronizeAppEntity(routing, host, array, children);
				
			}catch(Exception e){
				log.error("同步" + host + "下所有App异常", e);
			}
	    }
	}
	
	/**
	 * The parameters shadow the fields, so synchronizeAll() can fill a map that is not yet
	 * published. Apps with no entity, center or array are skipped.
	 */
	private void synchronizeAppEntity(RoutingConfig routing, String path, Map<String, RoundRobinArray<AppEntity>> array, List<String> children){
		// An empty or null child list means no app under this host is alive, so each of its apps
		// is marked down.
		if(null == children || children.isEmpty()){
			Set<String> apps = routing.getHosts().get(path);
			if(null == apps){
				return;
			}
			
			for(String name : apps){
				AppEntity entity = routing.getAppEntity(name);
				if(null == entity)
					continue;
				
				String center = entity.getCenter();
				if(null == center)
					continue;
				
				RoundRobinArray<AppEntity> rra = array.get(center);
				if(null == rra)
					continue;
				
				entity.setOK(false);
				rra.update(entity);
				
				if(log.isInfoEnabled()){
					log.info("更新" + path + "下的App进程" + entity);
				}
			}
		}else{
			Set<String> apps = routing.getHosts().get(path);
			if(null == apps){
				return;
			}

			for(String app : apps){
				AppEntity entity = routing.getAppEntity(app);
				if(null == entity)
					continue;
				
				String center = entity.getCenter();
				if(null == center)
					continue;
				
				RoundRobinArray<AppEntity> rra = array.get(center);
				if(null == rra)
					continue;
				
				// An app is marked up only when its name is a child node; for host apps {a, b} and
				// children [a], a becomes up and b down.
				entity.setOK(children.contains(app));
				rra.update(entity);
				
				if(log.isInfoEnabled()){
					log.info("更新" + path + "下的App进程" + entity);
				}
			}
		}
		
		// Prints every array after each sync, only when info logging is enabled.
		if(log.isInfoEnabled()){
			log.info("同步" + path + "下的App完成");
			
			Iterator<String> iterator = array.keySet().iterator();
			while(iterator.hasNext()){
				String center = iterator.next();
				log.info("同步后轮循数组" + center + array.get(center).print());
			}
			
			log.info(">>>>>>>>>>>>>>>>>>>>>>>>" + path + ">>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		}
	}
	
	/**
	 * The client is nulled so registe() builds a new one; registe() then blocks until start() has
	 * reloaded the config.
	 */
	private void reset(){
		try{
			if(null != this.zk){
				this.zk.close();
				this.zk = null;
			}
			
			registe();
			
		}catch(Exception e){
			log.error("注册中心重连异常", e);
		}
	}
	
	/**
	 * Default watcher. Expiry reconnects; a SyncConnected event of type None, on first connect and
	 * after a reconnect, reloads everything through start(). A child change resyncs that host and
	 * sets the default child watch again. A disconnect is only logged.
	 */
	public void process(WatchedEvent event) {
		
		Event.KeeperState stat = event.getState();
		
		reConnectCount += 1;
		
		if(log.isDebugEnabled()){
			log.debug("注册中心连接状态:" + event + ", count " + reConnectCount);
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
				start();
			} else if (Event.EventType.NodeChildrenChanged.equals(event.getType())) {
				synchronizeHost(event.getPath());
				try{
					zk.getChildren(event.getPath(), true);
				}catch(Exception e){
					log.error("同步" + event.getPath() + "下所有App异常", e);
				}
			}
		}else if (Event.KeeperState.Disconnected.equals(stat)) {
			log.error("注册中心网络异常");
		}
	}
	
	/**
	 * Each array holds up to RegisterConfig.roundRobinArrayMaxLength entities, keyed by name and
	 * judged available by isOK().
	 */
	private Map<String, RoundRobinArray<AppEntity>> createAppCenter(RoutingConfig routing){
		Map<String, Set<String>> centers = routing.getCenters();
		
		Map<String, RoundRobinArray<AppEntity>> array = new HashMap<String, RoundRobinArray<AppEntity>>();
		
		Iterator<String> iter = centers.keySet().iterator();
		while(iter.hasNext()){
			String center = iter.next();
			RoundRobinArray<AppEntity> rra = new RoundRobinArray<AppEntity>(AppEntity.class, RegisterConfig.roundRobinArrayMaxLength) {
				@Override
				protected String getKey(AppEntity entity) {
					return entity.getName();
				}
				
				@Override
				protected boolean isOK(AppEntity entity) {
					return entity.isOK();
				}
			};
			Set<String> app = centers.get(center);
			try {
				for(String name : app){
					rra.add(routing.getAppEntity(name));
				}
			} catch (RoundRobinException e) {
				log.error("异常创建轮循数组" + center, e);
				// A center whose add() fails is left out of the map, so next() for its rules
				// throws ArrayNotDefined.
				continue;
			}
			array.put(center, rra);
			
			if(log.isDebugEnabled()){
				log.debug("创建轮循数组" + center + ":" + rra.print());
			}
		}

		return array;
	}
	
	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public ZooKeeper getZooKeeper() {
		return zk;
	}
	

	/**
	 * Demo loop that asks for rule1 and rule2 in turn once a second and ignores every failure.
	 */
	public static void main(String args[]){
		String connectString = RegisterConfig.registerServers;
		String name = "web-ngboss-node01-srv01";
		
		WebZNode web = new WebZNode(name, connectString, RegisterConfig.registerSessionTimeout);
		try {
			web.registe();
		}catch (Exception e){
			
		}
		
		long count = 0;
		while(true){
			try {
				count += 1;
				
				if(count%2 == 0){
					AppEntity entity = WebZNode.next("rule1");
					log.debug("轮循获取App信息:" + entity.toString());
				}else{
					AppEntity entity = WebZNode.next("rule2");
					log.debug("轮循获取App信息:" + entity.toString());
				}
					
				Thread.sleep(1000);
			}catch(Exception e){
			}
		}
	}

}
