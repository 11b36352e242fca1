package com.velsatix.aajseteripadmannewsongs;

/** How tracks are played. */
public enum PlayerType {
    /** Played straight from their source. */
    STREAM
}
