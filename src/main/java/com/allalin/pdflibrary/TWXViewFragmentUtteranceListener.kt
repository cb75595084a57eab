package com.allalin.pdflibrary

import android.os.Handler
import android.os.Looper
import android.speech.tts.UtteranceProgressListener
import android.util.Log

import kotlin.ReplaceWith

class TWXViewFragmentUtteranceListener(private val fragment: TWXViewFragment): UtteranceProgressListener() {
    override fun onStart(utteranceId: String) {
    }

    @Deprecated("Deprecated in Java", ReplaceWith("Log.i(\"TextToSpeech\", \"On Error\")", "android.util.Log"))
    override fun onError(utteranceId: String?) {
        Log.i("TextToSpeech", "On Error")
    }

    override fun onDone(utteranceId: String) {
        // The engine calls this on its own thread; the page and the view change on the main thread.
        Handler(Looper.getMainLooper()).post {
            // continue reading on the next page, or stop after the last one
            if (fragment.pageNumber + 1 < fragment.binding!!.pdfviewer.pageCount) {
                fragment.binding!!.pdfviewer.gotoPage((fragment.pageNumber + 1))
                fragment.onPageChanged(fragment.pdfDocument, (fragment.pageNumber + 1))
                fragment.playPdfTextToSpeech(null)
            } else {
                // On the last page, the engine is stopped, and the host is paused only if it is a
                // TWXPdfViewActivity.
                fragment.textToSpeechEngine.stop()
                (fragment.parentContext as? TWXPdfViewActivity)?.pauseSpeechConfig()
            }
        }
    }
}
