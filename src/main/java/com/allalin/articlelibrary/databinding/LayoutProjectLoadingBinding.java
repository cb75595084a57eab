/*
 * Holds the views of the project loading screen. inflate creates the layout_project_loading tree,
 * and the private constructor resolves each child view by id: the image, shimmer, circular and
 * horizontal progress indicators, the status and download texts, the download button and the
 * settings and close icons. Callers use these through the public final fields. Only the root is
 * private, reachable through getRoot.
 */
package com.allalin.articlelibrary.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.allalin.articlelibrary.R;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.progressindicator.LinearProgressIndicator;

/**
 * View binding of layout layout_project_loading (the launcher's loading screen), written by hand.
 */
public final class LayoutProjectLoadingBinding {
    private final RelativeLayout root;
    public final ImageView imageView;
    public final ShimmerFrameLayout shimmerView;
    public final CircularProgressIndicator progressBar;
    public final TextView textView;
    public final TextView downloadTextView;
    public final LinearProgressIndicator progressIndicatorHorizontal;
    public final MaterialButton downloadButton;
    public final ImageView btnSettings;
    public final ImageView btnClose;

    /**
     * Any id missing from the layout leaves its field null, since findViewById returns null for
     * it.
     */
    private LayoutProjectLoadingBinding(RelativeLayout root) {
        this.root = root;
        imageView = root.findViewById(R.id.image_view);
        shimmerView = root.findViewById(R.id.shimmer_view);
        progressBar = root.findViewById(R.id.progress_bar);
        textView = root.findViewById(R.id.text_view);
        downloadTextView = root.findViewById(R.id.download_text_view);
        progressIndicatorHorizontal = root.findViewById(R.id.progress_indicator_horizontal);
        downloadButton = root.findViewById(R.id.download_button);
        btnSettings = root.findViewById(R.id.btn_settings);
        btnClose = root.findViewById(R.id.btn_close);
    }

    public static LayoutProjectLoadingBinding inflate(LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Passing false makes inflate return the layout's own root rather than parent, which is
        // why the result can be cast; a root element other than RelativeLayout throws
        // ClassCastException. attachToParent true needs a non-null parent, or addView throws
        // NullPointerException.
        RelativeLayout root = (RelativeLayout) inflater.inflate(R.layout.layout_project_loading, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new LayoutProjectLoadingBinding(root);
    }

    public RelativeLayout getRoot() {
        return root;
    }
}
