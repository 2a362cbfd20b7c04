/*
 * Callbacks PapayaThread makes when its server connection drops or comes back.
 */
package com.jalvedex.base;

public interface PotpConnectionDelegate {
	public void onConnectionLost();

	public void onConnectionEstablished();
}
