/*
 * An immutable set of four tag strings, any of which may be null; TagReader builds one and its
 * onPostExecute unpacks it.
 */
package com.garlabex.anaitwaromanyimbompya;

/**
 * What a track information lookup returns; a missing tag is null.
 */
class TrackInfoResult {

    final String title;
    final String artist;
    final String album;
    final String year;

    TrackInfoResult(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
