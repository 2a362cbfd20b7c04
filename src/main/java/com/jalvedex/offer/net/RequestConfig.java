/*
 * Settings for one offer-list request; the handler copies apiKey into each offer and checks
 * allowMultiPrice.
 */
package com.jalvedex.offer.net;

public final class RequestConfig {
    public String baseUrl;
    public String appId;
    public String apiKey;
    public boolean requireMarket = false;
    public boolean allowMultiPrice = false;
    public boolean debug = false;
    public String separator = "_";
}
