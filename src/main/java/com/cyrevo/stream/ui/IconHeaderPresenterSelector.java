/*
 * Hands one shared IconHeaderPresenter to every header, whatever the item.
 */
package com.cyrevo.stream.ui;

import androidx.leanback.widget.Presenter;
import androidx.leanback.widget.PresenterSelector;

public class IconHeaderPresenterSelector extends PresenterSelector {
    private final IconHeaderPresenter mPresenter = new IconHeaderPresenter();

    @Override
    public Presenter getPresenter(Object item) {
        return mPresenter;
    }
}
