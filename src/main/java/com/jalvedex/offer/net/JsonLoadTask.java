/*
 * Background task that fetches server text for its URL and parses it into a JSONObject, empty when
 * the text isn't valid JSON.
 */
package com.jalvedex.offer.net;

public class JsonLoadTask extends ManagedTask {

	public JsonLoadTask(Listener listener, String urlString) {
		super(listener, urlString);
	}

	@Override
	protected final Object compute() {
		return WebUtils2.parseJsonOrEmpty(WebUtils2.fetchServerText(urlString));
	}

}
