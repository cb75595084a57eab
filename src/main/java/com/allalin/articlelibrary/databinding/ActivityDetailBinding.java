/*
 * Same pattern for activity_detail, except the root itself is the DrawerLayout, so
 * menuDrawerLayout and getRoot return one object and only three children are looked up by id.
 */
package com.allalin.articlelibrary.databinding;

import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.drawerlayout.widget.DrawerLayout;

import com.allalin.articlelibrary.R;

/**
 * View binding of layout activity_detail, written by hand.
 */
public final class ActivityDetailBinding {
    public final DrawerLayout menuDrawerLayout;
    public final FrameLayout contentFrame;
    public final RelativeLayout hamburgerContainer;
    public final RelativeLayout webviewOverlay;

    private ActivityDetailBinding(DrawerLayout root) {
        menuDrawerLayout = root;
        contentFrame = root.findViewById(R.id.content_frame);
        hamburgerContainer = root.findViewById(R.id.hamburger_container);
        webviewOverlay = root.findViewById(R.id.webview_overlay);
    }

    public static ActivityDetailBinding inflate(LayoutInflater inflater) {
        // The cast requires the root element of activity_detail to be a DrawerLayout; otherwise
        // inflate throws ClassCastException.
        return new ActivityDetailBinding((DrawerLayout) inflater.inflate(R.layout.activity_detail, null, false));
    }

    public DrawerLayout getRoot() {
        return menuDrawerLayout;
    }
}
