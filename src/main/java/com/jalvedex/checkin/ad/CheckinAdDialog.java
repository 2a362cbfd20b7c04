package com.jalvedex.checkin.ad;

/**
 * The check-in ad dialog; CheckinDispWrapper keeps a place for it (ads are off).
 */
public class CheckinAdDialog {
}
