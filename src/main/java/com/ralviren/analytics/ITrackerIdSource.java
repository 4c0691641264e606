/*
 * Supplies the tracker id strings Analytics uses when creating trackers.
 */
package com.ralviren.analytics;

public interface ITrackerIdSource {
    String getAppTracker();
    String getGlobalTracker();
    String getEcomerceTracker();
}
