/*
 * A mutable holder of three text fields, each null until assigned.
 */
package com.garlabex.anaitwaromanyimbompya;

/**
 * A track's artist, album and year.
 */
class TrackDetails {

    String artist;
    String album;
    String year;
}
