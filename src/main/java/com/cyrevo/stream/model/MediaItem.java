/*
 * Models one title, movie or series, together with its playback-history fields, and converts it to
 * and from JSON for storage. fromJson accepts either of two key names for id, cover and position,
 * and toJson writes both, so objects written by toJson decode the same way as objects that carry
 * only one name. Absent fields receive defaults, and every String getter returns "" instead of
 * null.
 */
package com.cyrevo.stream.model;

import java.io.Serializable;

import org.json.JSONObject;

public class MediaItem implements Serializable {

    private String id;
    private String title;
    private String cover;
    private String releaseDate;
    private String genre;
    private int duration;       // in minutes
    private String detailPath;
    private boolean hasResource;
    private int subjectType;
    private String description;
    private String score;

    // Playback history fields
    private long playbackPositionMs;
    private long durationMs;
    private int season;
    private int episode;
    private long timestamp;

    public MediaItem() {
    }

    public static MediaItem fromJson(JSONObject obj) {
        MediaItem item = new MediaItem();
        // A null object yields an item left at Java defaults (subjectType 0, hasResource false),
        // unlike the defaults applied below when an object is given.
        if (obj == null) return item;
        
        // The first key wins: "id" is read only when "subjectId" is absent.
        item.id = obj.optString("subjectId", obj.optString("id", ""));
        item.title = obj.optString("title", "");
        item.cover = obj.optString("poster", obj.optString("cover", ""));
        item.releaseDate = obj.optString("releaseDate", "");
        item.genre = obj.optString("genre", "");
        item.duration = obj.optInt("duration", 0);
        item.detailPath = obj.optString("detailPath", "");
        // Absent keys default to hasResource true and subjectType 1; isSeries treats 2 as a
        // series.
        item.hasResource = obj.optBoolean("hasResource", true);
        item.subjectType = obj.optInt("subjectType", 1);
        item.description = obj.optString("description", "");
        item.score = obj.optString("score", "");
        
        // Load history fields
        item.playbackPositionMs = obj.optLong("positionMs", obj.optLong("playbackPositionMs", 0));
        item.durationMs = obj.optLong("durationMs", 0);
        item.season = obj.optInt("season", 0);
        item.episode = obj.optInt("episode", 0);
        // A timestamp of 0 means unset; saveToHistory and toJson both substitute the current time
        // for it.
        item.timestamp = obj.optLong("timestamp", 0);
        
        return item;
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            // Both spellings are written so fromJson finds the value whichever lookup it takes.
            obj.put("subjectId", getId());
            obj.put("id", getId());
            obj.put("title", getTitle());
            obj.put("poster", getCover());
            obj.put("cover", getCover());
            obj.put("season", getSeason());
            obj.put("episode", getEpisode());
            obj.put("positionMs", getPlaybackPositionMs());
            obj.put("playbackPositionMs", getPlaybackPositionMs());
            obj.put("durationMs", getDurationMs());
            // An unset timestamp is written as the current time, so an item saved and reloaded
            // comes back with a positive timestamp even if setTimestamp was never called.
            obj.put("timestamp", getTimestamp() > 0 ? getTimestamp() : System.currentTimeMillis());
            
            // These fields are put as stored and may be null; JSONObject.put with a null value
            // removes the key, so fromJson then applies its defaults.
            obj.put("releaseDate", releaseDate);
            obj.put("genre", genre);
            obj.put("duration", duration);
            obj.put("detailPath", detailPath);
            obj.put("hasResource", hasResource);
            obj.put("subjectType", subjectType);
            obj.put("description", description);
            obj.put("score", score);
        } catch (Exception ignored) {}
        return obj;
    }

    // ======================== Getters ========================

    public String getId() { return id != null ? id : ""; }
    public void setId(String id) { this.id = id; }

    public String getTitle() { return title != null ? title : ""; }
    public void setTitle(String title) { this.title = title; }

    public String getCover() { return cover != null ? cover : ""; }
    public void setCover(String cover) { this.cover = cover; }

    public String getReleaseDate() { return releaseDate != null ? releaseDate : ""; }
    public void setReleaseDate(String releaseDate) { this.releaseDate = releaseDate; }

    public String getGenre() { return genre != null ? genre : ""; }
    public void setGenre(String genre) { this.genre = genre; }

    public int getDuration() { return duration; }
    public void setDuration(int duration) { this.duration = duration; }

    public String getDetailPath() { return detailPath != null ? detailPath : ""; }
    public void setDetailPath(String detailPath) { this.detailPath = detailPath; }

    public boolean isHasResource() { return hasResource; }
    public void setHasResource(boolean hasResource) { this.hasResource = hasResource; }

    public int getSubjectType() { return subjectType; }
    public void setSubjectType(int subjectType) { this.subjectType = subjectType; }

    public String getDescription() { return description != null ? description : ""; }
    public void setDescription(String description) { this.description = description; }

    public String getScore() { return score != null ? score : ""; }
    public void setScore(String score) { this.score = score; }

    public long getPlaybackPositionMs() { return playbackPositionMs; }
    public void setPlaybackPositionMs(long playbackPositionMs) { this.playbackPositionMs = playbackPositionMs; }

    // Alias
    public long getPositionMs() { return playbackPositionMs; }

    public long getDurationMs() { return durationMs; }
    public void setDurationMs(long durationMs) { this.durationMs = durationMs; }

    public int getSeason() { return season; }
    public void setSeason(int season) { this.season = season; }

    public int getEpisode() { return episode; }
    public void setEpisode(int episode) { this.episode = episode; }

    public long getTimestamp() { return timestamp; }
    public void setTimestamp(long timestamp) { this.timestamp = timestamp; }

    /**
     * True only for subjectType 2; CardPresenter tests the same value inline.
     */
    public boolean isSeries() {
        return subjectType == 2;
    }
}
