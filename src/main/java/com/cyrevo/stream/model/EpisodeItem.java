/*
 * Describes one episode of a series, falling back to the series cover or an "Episode N" title when
 * its own is missing.
 */
package com.cyrevo.stream.model;

import java.io.Serializable;

public class EpisodeItem implements Serializable {
    private MediaItem seriesItem;
    private int season;
    private int episode;
    private String title;
    private String cover;

    public EpisodeItem(MediaItem seriesItem, int season, int episode, String title, String cover) {
        this.seriesItem = seriesItem;
        this.season = season;
        this.episode = episode;
        this.title = title;
        this.cover = cover;
    }

    public MediaItem getSeriesItem() { return seriesItem; }
    public int getSeason() { return season; }
    public int getEpisode() { return episode; }
    public String getTitle() { return title != null ? title : "Episode " + episode; }
    public String getCover() { return (cover != null && !cover.isEmpty()) ? cover : seriesItem.getCover(); }
    /**
     * Season fills the high 32 bits and episode the low 32: season 2, episode 5 gives (2 << 32) |
     * 5 = 8589934597.
     */
    public long getId() { return ((long) season << 32) | (episode & 0xFFFFFFFFL); }
}
