/*
 * Serializable base offer record with public display fields; getPointsText returns an empty string
 * instead of null, so callers can show it directly.
 */
package com.jalvedex.offer.net;

import java.io.Serializable;

public class Offer implements Serializable {
	public int type = 0;
	public String listKey = "";
	public boolean hidden = false;
	public int status = -1;
	public int rank = 0;
    
	public String pointsText;
    
	public String iconUrl;
	public String name;
	public String description;
	public String shortDescription;
    public String extraInfo;
    
    public String getPointsText() {
    	return pointsText == null ? "" : pointsText;
    }
}
