package com.jalvedex.checkin.ad;

/**
 * A floating ad's description, tracked with its events.
 */
public class AdInfo {
}
