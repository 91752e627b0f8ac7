package com.cyrevo.stream.model;

/**
 * One timed subtitle line; text holds the cue's lines joined with '\n'.
 */
public class SubtitleCue {
    public final long startMs;
    public final long endMs;
    public final String text;

    public SubtitleCue(long startMs, long endMs, String text) {
        this.startMs = startMs;
        this.endMs = endMs;
        this.text = text;
    }

    /**
     * True from the start time up to the end time.
     */
    public boolean matches(long positionMs) {
        return positionMs >= startMs && positionMs <= endMs;
    }
}
