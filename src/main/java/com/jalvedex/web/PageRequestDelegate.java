/*
 * Callback pair that PageRequest calls when page content loads or fails.
 */
package com.jalvedex.web;

public interface PageRequestDelegate {
	public void onPageContentLoaded(PageRequest request);
	public void onPageContentLoadFailed(PageRequest request);
}
