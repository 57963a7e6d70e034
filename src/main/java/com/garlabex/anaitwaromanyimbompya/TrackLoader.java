package com.garlabex.anaitwaromanyimbompya;

/**
 * A track load that depends on the cache service; dropped when that service disconnects.
 */
public class TrackLoader {
}
