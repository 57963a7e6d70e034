/*
 * Names the single way the service plays tracks.
 */
package com.garlabex.anaitwaromanyimbompya;

/**
 * How the audio service plays tracks.
 */
public enum PlayerType {
    STREAM
}
