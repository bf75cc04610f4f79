package com.sylaza.register.zk.event;

/**
 * 注册中心连接事件监听，由ZKConnection回调
 */
public interface ConnectEventListener {

	/**
	 * 会话建立（SyncConnected）时调用，在connect()返回之前
	 */
	public void onWatched();

	/**
	 * connect()确认连接成功后调用
	 */
	public void onConnected();
}
