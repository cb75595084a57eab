/*
 * Inflates fragment_pdf_reader, whose root view must itself be a PDFViewCtrl, or the cast throws.
 * The single view is exposed twice, as pdfviewer and through getRoot.
 */
package com.allalin.pdflibrary.databinding;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import com.allalin.pdflibrary.R;
import com.foxit.sdk.PDFViewCtrl;

/**
 * View binding of layout fragment_pdf_reader, written by hand.
 */
public final class FragmentPdfReaderBinding {
    public final PDFViewCtrl pdfviewer;

    private FragmentPdfReaderBinding(PDFViewCtrl root) {
        pdfviewer = root;
    }

    public static FragmentPdfReaderBinding inflate(LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        return new FragmentPdfReaderBinding((PDFViewCtrl) inflater.inflate(R.layout.fragment_pdf_reader, parent, attachToParent));
    }

    public PDFViewCtrl getRoot() {
        return pdfviewer;
    }
}
