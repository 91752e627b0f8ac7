package com.cyrevo.stream.ui;

import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

/**
 * Opened by the browse screen's search orb; hosts the same search screen as the rail's Search page.
 */
public class SearchActivity extends FragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new TvSearchFragment())
                    .commit();
        }
    }
}
