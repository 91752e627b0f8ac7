/*
 * Presents each episode as a fixed-size, focusable text pill reading "Episode N" and passes clicks
 * to an optional listener. Each holder's TextView is built once with its size, margins, selector
 * background and a focus zoom. Each bind sets the text and a click handler tied to that episode,
 * and unbind removes both.
 */
package com.cyrevo.stream.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.leanback.widget.Presenter;

import com.cyrevo.stream.R;
import com.cyrevo.stream.model.EpisodeItem;

public class EpisodePillPresenter extends Presenter {
    private static final int PILL_WIDTH_DP = 120;
    private static final int PILL_HEIGHT_DP = 46;

    /**
     * Null when built through the no-argument constructor, in which case clicks do nothing.
     */
    private final OnEpisodeClickListener mListener;

    public interface OnEpisodeClickListener {
        void onEpisodeClick(EpisodeItem episode);
    }

    public EpisodePillPresenter() {
        this(null);
    }

    public EpisodePillPresenter(OnEpisodeClickListener listener) {
        this.mListener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        Context context = parent.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        // At density 2, a pill is 240x92px with 12px margins on every side.
        int widthPx = (int) (PILL_WIDTH_DP * density);
        int heightPx = (int) (PILL_HEIGHT_DP * density);

        TextView textView = new TextView(context);
        textView.setFocusable(true);
        textView.setFocusableInTouchMode(true);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(14f);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setSingleLine(true);
        textView.setMaxLines(1);

        // Pill background with focus state
        textView.setBackground(ContextCompat.getDrawable(context, R.drawable.episode_pill_selector));

        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(widthPx, heightPx);
        int margin = (int) (6 * density);
        lp.setMargins(margin, margin, margin, margin);
        textView.setLayoutParams(lp);

        // Scale the pill up while it has focus
        textView.setOnFocusChangeListener((v, hasFocus) -> {
            // Focus scales the pill to 108% over 120 ms, and losing focus scales it back to full
            // size.
            v.animate()
                    .scaleX(hasFocus ? 1.08f : 1.0f)
                    .scaleY(hasFocus ? 1.08f : 1.0f)
                    .setDuration(120)
                    .withLayer()
                    .start();
        });

        return new ViewHolder(textView);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Object item) {
        if (!(item instanceof EpisodeItem)) {
            return;
        }
        EpisodeItem ep = (EpisodeItem) item;
        TextView textView = (TextView) viewHolder.view;

        textView.setText("Episode " + ep.getEpisode());
        // A new listener is made on each bind and captures this episode, so a recycled pill never
        // plays the episode it showed before.
        textView.setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onEpisodeClick(ep);
            }
        });
    }

    @Override
    public void onUnbindViewHolder(ViewHolder viewHolder) {
        TextView textView = (TextView) viewHolder.view;
        // Clearing the text and the click handler leaves a recycled pill with no episode attached
        // until its next bind.
        textView.setText(null);
        textView.setOnClickListener(null);
    }
}
