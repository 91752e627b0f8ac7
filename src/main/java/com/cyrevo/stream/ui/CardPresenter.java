/*
 * Renders MediaItem objects as Leanback ImageCardView poster cards. Each card is built in
 * onCreateViewHolder with a fixed poster size, a thin progress bar along its bottom and a scale-up
 * on focus. onBindViewHolder fills the title and an info line, and sets the progress bar from the
 * item or from progress stored in WatchlistManager. It also loads the poster through Glide.
 * onUnbindViewHolder cancels the image load and resets the card so a recycled view starts blank.
 */
package com.cyrevo.stream.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cyrevo.stream.R;
import com.cyrevo.stream.data.WatchlistManager;
import com.cyrevo.stream.model.MediaItem;

public class CardPresenter extends Presenter {

    private static final int CARD_WIDTH_DP = 160;
    private static final int CARD_HEIGHT_DP = 240;

    private int cardWidthPx;
    private int cardHeightPx;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        // Converts dp to px: at density 2.0 the poster is 320 x 480 px.
        cardWidthPx = (int) (CARD_WIDTH_DP * density);
        cardHeightPx = (int) (CARD_HEIGHT_DP * density);

        ImageCardView cardView = new ImageCardView(context);
        // Focusable so remote navigation can land on the card and trigger the focus listener
        // below.
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setMainImageDimensions(cardWidthPx, cardHeightPx);
        cardView.setCardType(ImageCardView.CARD_TYPE_INFO_UNDER);
        cardView.setInfoAreaBackgroundColor(
                ContextCompat.getColor(context, R.color.card_background));

        ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // The id lets onBindViewHolder and onUnbindViewHolder find this bar again with
        // findViewById.
        progressBar.setId(R.id.card_progress_bar);
        progressBar.setMax(100);
        progressBar.setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.progress_bar_red));
        // Hidden until a bind finds both a position and a duration.
        progressBar.setVisibility(View.GONE);
        
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, (int) (4 * density));
        params.gravity = android.view.Gravity.BOTTOM;
        cardView.addView(progressBar, params);

        // Scale animation on focus
        cardView.setOnFocusChangeListener((v, hasFocus) -> {
            // Scales to 108% on focus and back to 100% on loss over 150 ms; withLayer draws the
            // animation through a hardware layer.
            v.animate()
                    .scaleX(hasFocus ? 1.08f : 1.0f)
                    .scaleY(hasFocus ? 1.08f : 1.0f)
                    .setDuration(150L)
                    .withLayer()
                    .start();
        });

        return new ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        // Objects other than MediaItem leave the card untouched.
        if (!(item instanceof MediaItem)) return;

        MediaItem mediaItem = (MediaItem) item;
        ImageCardView cardView = (ImageCardView) viewHolder.view;

        cardView.setTitleText(mediaItem.getTitle());
        
        // Info line: genre and release date, prefixed with season/episode for series
        String infoLine = mediaItem.getGenre();
        // Genre and date are joined with " • " only when both are present, so genre G and date D
        // give "G • D", and a date alone gives just the date.
        if (mediaItem.getReleaseDate() != null && !mediaItem.getReleaseDate().isEmpty()) {
            infoLine += (infoLine.isEmpty() ? "" : " • ") + mediaItem.getReleaseDate();
        }
        
        // A series with both numbers set gets a prefix: season 2, episode 5 with info "G • D"
        // becomes "S2 E5 • G • D".
        if (mediaItem.getSubjectType() == 2 && mediaItem.getSeason() > 0 && mediaItem.getEpisode() > 0) {
            String sEp = "S" + mediaItem.getSeason() + " E" + mediaItem.getEpisode();
            infoLine = sEp + (infoLine.isEmpty() ? "" : " • " + infoLine);
        }
        cardView.setContentText(infoLine);

        // Initialize and update progress bar state
        ProgressBar progressBar = cardView.findViewById(R.id.card_progress_bar);
        if (progressBar != null) {
            long pos = mediaItem.getPlaybackPositionMs();
            long dur = mediaItem.getDurationMs();
            
            // Fetch from WatchlistManager if we don't have it in object
            if (pos <= 0) {
                // A non-positive in-memory position falls back to the stored value for this id,
                // season and episode, which is 0 when none was saved.
                pos = WatchlistManager.getInstance(cardView.getContext())
                        .getProgress(mediaItem.getId(), mediaItem.getSeason(), mediaItem.getEpisode());
            }
            if (dur <= 0 && mediaItem.getDuration() > 0) {
                // Minutes to ms: 45 min gives 2,700,000 ms; the long literals keep the product in
                // long arithmetic.
                dur = mediaItem.getDuration() * 60L * 1000L; // Fallback mins to ms
            }
            
            if (dur > 0 && pos > 0) {
                // Example: 900,000 ms of 2,700,000 ms gives 33; the clamp keeps a position past
                // the end at 100.
                int pct = (int) Math.min(100, Math.max(0, (pos * 100L) / dur));
                progressBar.setProgress(pct);
                progressBar.setVisibility(View.VISIBLE);
            } else {
                // Hidden explicitly because the same card view is reused for other items.
                progressBar.setVisibility(View.GONE);
            }
        }

        // Check tag to avoid reloading same image
        String currentLoadedUrl = (String) cardView.getTag();
        // The tag holds the URL last requested for this card, so rebinding with the same cover
        // skips a new Glide request.
        String targetUrl = mediaItem.getCover();

        // With no cover URL nothing is loaded and the main image is left as it is.
        if (targetUrl == null || targetUrl.isEmpty()) {
            return;
        }

        if (!targetUrl.equals(currentLoadedUrl)) {
            cardView.setTag(targetUrl);
            // Loads at 300 x 450 px, center-cropped, with no fade; DiskCacheStrategy.ALL caches
            // both the source and the decoded image, and the placeholder shows while loading and
            // on failure.
            Glide.with(cardView.getContext())
                    .load(targetUrl)
                    .override(300, 450)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .dontAnimate()
                    .placeholder(R.drawable.poster_placeholder)
                    .error(R.drawable.poster_placeholder)
                    .into(cardView.getMainImageView());
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ImageCardView cardView = (ImageCardView) viewHolder.view;
        // Cancel the pending Glide request when the view unbinds
        Glide.with(cardView.getContext()).clear(cardView.getMainImageView());
        // Clearing the tag makes the next bind load its cover even for the same URL, since the
        // image was just cleared.
        cardView.setTag(null);
        cardView.setBadgeImage(null);
        cardView.setMainImage(null);
        
        ProgressBar progressBar = cardView.findViewById(R.id.card_progress_bar);
        if (progressBar != null) {
            // Hidden so a recycled card shows no old progress until the next bind decides.
            progressBar.setVisibility(View.GONE);
        }
    }
}
