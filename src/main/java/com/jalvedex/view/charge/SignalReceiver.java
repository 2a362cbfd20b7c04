/*
 * Callback that InputDialog.raiseSignal invokes for each signal a dialog raises.
 */
package com.jalvedex.view.charge;

public interface SignalReceiver {

	public void handleSignal(Signal signal);
}
