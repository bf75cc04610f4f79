/*
 * Holds one application instance as a named entry with an OK flag, network address, center and
 * host path. The constructor derives the host path from the name, and `setOK`/`isOK` store health
 * as 1 or 0 in `state`. The round-robin routing code can then skip entries that are not OK.
 */
package com.sylaza.register.routing;

import com.sylaza.register.RegisterCode;
import com.sylaza.register.RegisterConfig;
import com.sylaza.register.RegisterException;

import java.net.InetAddress;

/**
 * @descri  APP节点应用实体
 *
 */
public  class AppEntity {
	private String name;
	private int state =0;
	private InetAddress addr;
	private String ip;
	private int port;
	private String center;
	private String host;

	public AppEntity(String name){
		this.name = name;
		// The text before the last dash is the parent part. For example, "app-node01-srv01" gives
		// "app-node01", whose dashes become slashes, so host is ROOT + "/app/node01".
		int index = name.lastIndexOf("-");
		// A name with no dash cannot give a parent path, so it is rejected as a config format
		// error.
		if(index==-1){
			throw RegisterException.create(RegisterCode.ErrorCode.ConfigFormatError,name);
		}
		host = RegisterConfig.ROOT+"/"+name.substring(0, index).replaceAll("-", "/");
	}

	public String getName() {
		return name;
	}

	public boolean isOK(){
		return state==1;
	}

	/**
	 * `state` only ever holds 1 (OK) or 0, so `getState` and `isOK` always agree.
	 */
	public void setOK(boolean ok){
		if(ok){
			state = 1;
		}else{
			state = 0;
		}
	}

	public InetAddress getAddr() {
		return addr;
	}
	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}
	
	public int getState(){
		return state;
	}
 
	public void setAddr(InetAddress addr) {
		this.addr = addr;
	}
 
	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setPort(int port) {
		this.port = port;
	}
 
	public void setCenter(String center) {
		this.center = center;
	}

	public String getCenter() {
		return center;
	}
 
	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	/**
	 * Prints `state` as the `isOK` boolean, not the raw int, and leaves out `addr` and `host`.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("{");
		sb.append("name="+getName());
		sb.append(",");
		sb.append("state="+isOK());
		sb.append(",");
		sb.append("ip="+getIp());
		sb.append(",");
		sb.append("port="+getPort());
		sb.append(",");
		sb.append("center="+getCenter());
		sb.append("}");
		return sb.toString();
	}

}
