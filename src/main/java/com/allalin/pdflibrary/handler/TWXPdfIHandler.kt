/*
 * Declares the callbacks the PDF viewer raises toward its host. Because it extends Parcelable, an
 * implementation can travel inside the parcelled reader options, so each implementation has to be
 * parcelable itself.
 */
package com.allalin.pdflibrary.handler

import android.content.Context
import android.content.Intent
import android.os.Parcelable
import androidx.activity.result.ActivityResultLauncher
import com.foxit.sdk.PDFException
import com.foxit.sdk.PDFViewCtrl
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * What the PDF viewer tells its host about. It travels inside TWXPdfReaderOptions, so it is
 * Parcelable.
 */
interface TWXPdfIHandler : Parcelable {
    fun onShareButtonClicked(context: Context?, pdfPath: String?)
    fun onBookmarkPressed()
    fun onOpenToolbar()
    fun onCloseToolbar()
    fun onSearchTextUpdate()
    fun onPagePressed()
    fun onOverviewPressed()
    fun onPDFException(exception: PDFException?, context: Context?)
    fun onLinkClicked(link: String?, context: Context?, pdfViewCtrl: PDFViewCtrl?, launcher: ActivityResultLauncher<Intent>)
    /**
     * The fragment passes its stored page as previousPage and only then records newPage, so the
     * two values differ on each real page turn.
     */
    fun onPageChanged(previousPage: Int, newPage: Int)
    fun onAnalyticEvent(context: Context, collectionId: String, contentItemId: String, pageNumber: Int, firebaseAnalytics: FirebaseAnalytics?)
}
