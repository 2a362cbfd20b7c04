package com.jalvedex.papayamarketfree;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * Starts the program under Robolectric, its host here: java Launcher, with -Dlaunch.phone,
 * -Dlaunch.password and -Dlaunch.seconds (see the README).
 */
public class Launcher {
	public static void main(String[] args) {
		Result result = new JUnitCore().run(LaunchApp.class);
		// JUnitCore.run prints nothing by itself, so failure traces are printed here. The exit
		// code is 0 on success, 1 otherwise.
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		// Robolectric leaves a non-daemon main thread behind
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
