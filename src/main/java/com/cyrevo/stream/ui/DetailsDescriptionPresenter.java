/*
 * Fills a leanback details description with a media item's title, a meta line joined from its
 * non-empty fields, and its synopsis.
 */
package com.cyrevo.stream.ui;

import androidx.leanback.widget.AbstractDetailsDescriptionPresenter;

import com.cyrevo.stream.model.MediaItem;

public class DetailsDescriptionPresenter extends AbstractDetailsDescriptionPresenter {

    @Override
    protected void onBindDescription(ViewHolder vh, Object item) {
        // Items of any other type are ignored, leaving the views as they were.
        if (!(item instanceof MediaItem)) {
            return;
        }
        MediaItem mediaItem = (MediaItem) item;

        vh.getTitle().setText(mediaItem.getTitle());

        // Empty date, genre or score parts are skipped; the star comes with the separator, so a
        // score with nothing before it shows bare, and duration is added only when positive.
        StringBuilder sub = new StringBuilder();
        if (!mediaItem.getReleaseDate().isEmpty()) {
            sub.append(mediaItem.getReleaseDate());
        }
        if (!mediaItem.getGenre().isEmpty()) {
            if (sub.length() > 0) sub.append("  •  ");
            sub.append(mediaItem.getGenre());
        }
        if (!mediaItem.getScore().isEmpty()) {
            if (sub.length() > 0) sub.append("  •  ★ ");
            sub.append(mediaItem.getScore());
        }
        if (mediaItem.getDuration() > 0) {
            if (sub.length() > 0) sub.append("  •  ");
            sub.append(mediaItem.getDuration()).append(" min");
        }
        vh.getSubtitle().setText(sub.toString());

        // A null or empty description shows a fixed fallback text.
        String overview = mediaItem.getDescription();
        if (overview == null || overview.isEmpty()) {
            overview = "No synopsis available.";
        }
        vh.getBody().setText(overview);
    }
}
