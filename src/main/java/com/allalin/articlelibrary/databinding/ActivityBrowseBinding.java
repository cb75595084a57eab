/*
 * Inflates activity_browse without a parent and looks up four child views by id once, keeping the
 * RelativeLayout root that getRoot returns.
 */
package com.allalin.articlelibrary.databinding;

import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.allalin.articlelibrary.R;

/**
 * View binding of layout activity_browse (the four collection screens), written by hand.
 */
public final class ActivityBrowseBinding {
    private final RelativeLayout root;
    public final DrawerLayout menuDrawerLayout;
    public final SwipeRefreshLayout swipeRefreshLayout;
    public final FrameLayout contentFrame;
    public final RelativeLayout hamburgerContainer;

    private ActivityBrowseBinding(RelativeLayout root) {
        this.root = root;
        // findViewById returns null for an id absent from the layout, so any of these fields may
        // be null.
        menuDrawerLayout = root.findViewById(R.id.menu_drawer_layout);
        swipeRefreshLayout = root.findViewById(R.id.swipe_refresh_layout);
        contentFrame = root.findViewById(R.id.content_frame);
        hamburgerContainer = root.findViewById(R.id.hamburger_container);
    }

    public static ActivityBrowseBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false, inflate returns the layout's own root view,
        // and the cast throws ClassCastException unless that root is a RelativeLayout.
        return new ActivityBrowseBinding((RelativeLayout) inflater.inflate(R.layout.activity_browse, null, false));
    }

    public RelativeLayout getRoot() {
        return root;
    }
}
