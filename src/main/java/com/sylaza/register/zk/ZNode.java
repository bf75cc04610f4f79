/*
 * Contract for a registry node that can register and close.
 */
package com.sylaza.register.zk;

import java.io.IOException;

public interface ZNode {
	public void registe() throws IOException;
	public void close() throws InterruptedException;
}
