/*
 * Callback interface that receives a server response as a Vector of values.
 */
package com.jalvedex.base;

import java.util.Vector;

public interface CmdHandler {
	public void handleServerResponse(Vector<Object> vector);
}
