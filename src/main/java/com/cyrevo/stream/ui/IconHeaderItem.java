package com.cyrevo.stream.ui;

import androidx.leanback.widget.HeaderItem;

/**
 * Side-rail header that also carries the drawable id IconHeaderPresenter shows beside its label.
 */
public class IconHeaderItem extends HeaderItem {
    private final int mIconResId;

    public IconHeaderItem(long id, String name, int iconResId) {
        super(id, name);
        mIconResId = iconResId;
    }

    public int getIconResId() {
        return mIconResId;
    }
}
