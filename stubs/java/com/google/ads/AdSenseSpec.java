package com.google.ads;

/**
 * Stand-in for an ad network SDK, which these machines lack: called members only; the ad is a plain labelled view.
 */
public class AdSenseSpec {
	final String clientId;
	String companyName, appName;

	public AdSenseSpec(String clientId) {
		this.clientId = clientId;
	}

	public AdSenseSpec setCompanyName(String companyName) {
		this.companyName = companyName;
		return this;
	}

	public AdSenseSpec setAppName(String appName) {
		this.appName = appName;
		return this;
	}

	public void setAdTestEnabled(boolean enabled) {
	}
}
