/*
 * Wraps the inflated layout_loading_collection view tree. inflate builds the views, and the
 * private constructor looks up the shimmer, the image, the progress bar and the two text views
 * once by id. Callers then reach them through the public final fields and getRoot; no listeners or
 * other state are kept beyond these references.
 */
package com.allalin.articlelibrary.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.allalin.articlelibrary.R;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.progressindicator.LinearProgressIndicator;

/**
 * View binding of layout layout_loading_collection, written by hand.
 */
public final class LayoutLoadingCollectionBinding {
    public final ConstraintLayout container;
    public final ShimmerFrameLayout shimmerView;
    public final ImageView imageView;
    public final LinearProgressIndicator progressBar;
    public final TextView textView;
    public final TextView textViewError;

    private LayoutLoadingCollectionBinding(ConstraintLayout root) {
        container = root;
        shimmerView = root.findViewById(R.id.shimmer_view);
        imageView = root.findViewById(R.id.image_view);
        progressBar = root.findViewById(R.id.progress_bar);
        textView = root.findViewById(R.id.text_view);
        textViewError = root.findViewById(R.id.text_view_error);
    }

    public static LayoutLoadingCollectionBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static LayoutLoadingCollectionBinding inflate(LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attach false returns the layout's own root (with true, LayoutInflater
        // returns the parent), so the cast needs a ConstraintLayout root element while parent
        // still supplies layout params. With attachToParent true, parent must not be null, or
        // addView throws NullPointerException.
        ConstraintLayout root = (ConstraintLayout) inflater.inflate(R.layout.layout_loading_collection, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new LayoutLoadingCollectionBinding(root);
    }

    public ConstraintLayout getRoot() {
        return container;
    }
}
