/*
 * Events a charge dialog passes to its SignalReceiver through raiseSignal.
 */
package com.jalvedex.view.charge;

public enum Signal {

	CLOSE, 
	REFRESH, 
	OTHER;
}
