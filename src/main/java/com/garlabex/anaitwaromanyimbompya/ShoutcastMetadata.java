/*
 * Holds one SHOUTCAST statistics line, parsed into six counters and a song title. parse builds a
 * new instance from a page, while empty() returns one shared instance whose counters are 0 and
 * whose title is empty.
 */
package com.garlabex.anaitwaromanyimbompya;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A SHOUTCAST server's statistics, from its page /7.html:
 * {@code <html><body>current,status,peak,max,unique,bitrate,song title</body></html>}.
 */
class ShoutcastMetadata {

    /**
     * Every empty() caller gets this one object, so its fields must not be assigned.
     */
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();
    /**
     * DOTALL lets the body span lines, and the greedy group runs to the last </body>.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    int currentListeners;
    /** 1 when the stream is online. */
    int status;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    /**
     * Starts as an empty string, so an instance that parse never filled returns "" rather than
     * null.
     */
    private String songTitle = "";

    /**
     * No statistics: the one shared instance.
     */
    static ShoutcastMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }

    /**
     * The statistics on a /7.html page, or null when the page is not one. The song title may hold commas.
     */
    static ShoutcastMetadata parse(String page) {
        Matcher body = BODY.matcher(page);
        // The limit of 7 keeps the title's commas in the last element: 3,1,10,32,25,128,A, B gives
        // the title "A, B".
        String[] values = body.find() ? body.group(1).split(",", 7) : new String[0];
        // A page with no body, or with fewer than six commas in it, is not a statistics page.
        if (values.length < 7) {
            return null;
        }
        ShoutcastMetadata info = new ShoutcastMetadata();
        try {
            // Each number is trimmed first; if any one is not an int, the whole page is rejected.
            info.currentListeners = Integer.parseInt(values[0].trim());
            info.status = Integer.parseInt(values[1].trim());
            info.peakListeners = Integer.parseInt(values[2].trim());
            info.maxListeners = Integer.parseInt(values[3].trim());
            info.uniqueListeners = Integer.parseInt(values[4].trim());
            info.bitrate = Integer.parseInt(values[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is kept as it is, without trimming.
        info.songTitle = values[6];
        return info;
    }
}
