/*
 * Draws each rail header from a custom layout holding an icon and a label. The icon is shown only
 * when the row's header is an IconHeaderItem, and headers without focus are dimmed.
 */
package com.cyrevo.stream.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.leanback.widget.HeaderItem;
import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.Row;
import androidx.leanback.widget.RowHeaderPresenter;

import com.cyrevo.stream.R;

public class IconHeaderPresenter extends RowHeaderPresenter {

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.custom_header_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(Presenter.ViewHolder viewHolder, Object item) {
        if (!(item instanceof Row)) {
            return;
        }
        Row row = (Row) item;
        HeaderItem headerItem = row.getHeaderItem();

        View rootView = viewHolder.view;
        ImageView iconView = rootView.findViewById(R.id.header_icon);
        TextView labelView = rootView.findViewById(R.id.header_label);

        // A null header leaves the recycled view's previous label and icon as they were.
        if (headerItem != null) {
            labelView.setText(headerItem.getName());

            if (headerItem instanceof IconHeaderItem) {
                iconView.setImageResource(((IconHeaderItem) headerItem).getIconResId());
                iconView.setVisibility(View.VISIBLE);
            } else {
                iconView.setVisibility(View.GONE);
            }
        }

        // A focused header gets full opacity and a selected label. The listener is set again on
        // every bind, replacing the earlier one, and each bind starts the view dimmed at 0.7.
        rootView.setOnFocusChangeListener((v, hasFocus) -> {
            v.setAlpha(hasFocus ? 1.0f : 0.7f);
            labelView.setSelected(hasFocus);
        });
        rootView.setAlpha(0.7f);
    }

    @Override
    public void onUnbindViewHolder(Presenter.ViewHolder viewHolder) {
    }
}
