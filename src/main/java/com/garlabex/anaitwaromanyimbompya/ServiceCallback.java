package com.garlabex.anaitwaromanyimbompya;

/**
 * Marks a service that keeps the audio cache for the clients bound to it.
 */
public interface ServiceCallback {
}
