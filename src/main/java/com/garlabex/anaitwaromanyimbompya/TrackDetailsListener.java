/*
 * A single-method callback that takes a TrackDetails or null.
 */
package com.garlabex.anaitwaromanyimbompya;

/**
 * Receives a track's details; null when there are none.
 */
interface TrackDetailsListener {

    void onTrackDetails(TrackDetails details);
}
