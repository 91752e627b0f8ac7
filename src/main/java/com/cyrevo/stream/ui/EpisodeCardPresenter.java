/*
 * Presents episodes as image cards, with the episode number and title under a cover image, and
 * scales a card up while it has focus. Each holder's card is built once. Binding sets the text and
 * loads the cover only when its URL differs from the one kept in the view's tag. Unbinding cancels
 * the load and clears that tag, so a recycled card starts empty.
 */
package com.cyrevo.stream.ui;

import android.content.Context;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.BaseCardView;
import androidx.leanback.widget.ImageCardView;
import androidx.leanback.widget.Presenter;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.cyrevo.stream.R;
import com.cyrevo.stream.model.EpisodeItem;

public class EpisodeCardPresenter extends Presenter {
    private static final int CARD_WIDTH_DP = 200;
    private static final int CARD_HEIGHT_DP = 120;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        // Sizes are given in dp and converted to pixels: at density 1.5 the card image is
        // 300x180px.
        float density = context.getResources().getDisplayMetrics().density;
        int widthPx = (int) (CARD_WIDTH_DP * density);
        int heightPx = (int) (CARD_HEIGHT_DP * density);

        ImageCardView cardView = new ImageCardView(context);
        cardView.setFocusable(true);
        cardView.setFocusableInTouchMode(true);
        cardView.setMainImageDimensions(widthPx, heightPx);
        cardView.setCardType(BaseCardView.CARD_TYPE_INFO_UNDER);
        cardView.setInfoAreaBackgroundColor(ContextCompat.getColor(context, R.color.card_background));

        // Scale the card up while it has focus
        cardView.setOnFocusChangeListener((v, hasFocus) -> {
            // Focus scales the card to 108% over 150 ms, and losing focus scales it back to full
            // size.
            v.animate()
                    .scaleX(hasFocus ? 1.08f : 1.0f)
                    .scaleY(hasFocus ? 1.08f : 1.0f)
                    .setDuration(150)
                    .withLayer()
                    .start();
        });

        return new ViewHolder(cardView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        if (!(item instanceof EpisodeItem)) {
            return;
        }
        EpisodeItem ep = (EpisodeItem) item;
        ImageCardView cardView = (ImageCardView) viewHolder.view;

        cardView.setTitleText("Ep " + ep.getEpisode() + ": " + ep.getTitle());
        cardView.setContentText("Season " + ep.getSeason());

        // The tag holds the last cover URL loaded into this card, so binding the same cover again
        // starts no new request; a null cover starts no load at all.
        String currentUrl = (String) cardView.getTag();
        if (ep.getCover() != null && !ep.getCover().equals(currentUrl)) {
            cardView.setTag(ep.getCover());
            // The image is decoded at 400x240, twice the card's dp size, with the placeholder
            // shown while loading and on error.
            Glide.with(cardView.getContext())
                    .load(ep.getCover())
                    .override(400, 240)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .centerCrop()
                    .placeholder(R.drawable.poster_placeholder)
                    .error(R.drawable.poster_placeholder)
                    .into(cardView.getMainImageView());
        }
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        ImageCardView cardView = (ImageCardView) viewHolder.view;
        // Clearing the tag along with the Glide request makes the next bind load its cover even
        // when the URL is the same.
        Glide.with(cardView.getContext()).clear(cardView.getMainImageView());
        cardView.setTag(null);
        cardView.setBadgeImage(null);
        cardView.setMainImage(null);
    }
}
