/*
 * Per-request fields AjaxHelper uses to match and report page-started loads.
 */
package com.jalvedex.web;

public class AjaxRequest extends UrlRequest {
	public String id;
	public boolean shouldCallback = false;
	public String originalUrl;
}
