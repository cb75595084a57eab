package com.allalin.pdflibrary

import android.content.Context
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.allalin.pdflibrary.databinding.FragmentPdfReaderBinding
import com.allalin.pdflibrary.models.TWXPdfReaderOptions
import com.foxit.sdk.PDFException
import com.foxit.sdk.pdf.PDFDoc
import com.foxit.sdk.pdf.TextPage

/**
 * Shows the document of the options (argument "options") in the Foxit page view, from the page the
 * options name, and reads pages aloud.
 */
class TWXViewFragment : Fragment() {

    var binding: FragmentPdfReaderBinding? = null
    var pdfDocument: PDFDoc? = null
    var pageNumber = 0
    /**
     * Kept from onAttach for the speech engine and the handler's exception report.
     */
    var parentContext: Context? = null
    lateinit var textToSpeechEngine: TextToSpeech
    private lateinit var options: TWXPdfReaderOptions

    override fun onAttach(context: Context) {
        super.onAttach(context)
        parentContext = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        options = requireArguments().getParcelable("options")!!
        binding = FragmentPdfReaderBinding.inflate(inflater, container, false)
        binding!!.root.setBackgroundColor(options.backgroundColor)
        // A document that cannot be loaded was reported to the handler by getDoc and leaves the view empty
        pdfDocument = options.getDoc()
        // The title is set only when the document loaded; the span paints it in the toolbar text
        // colour.
        if (options.isDocInited) activity?.title = SpannableString(options.getTitle()).apply {
            setSpan(ForegroundColorSpan(options.toolbarTextColor), 0, length, 0)
        }
        pageNumber = options.page
        try {
            // A document the viewer rejects goes to the handler; the page is still set below.
            binding!!.pdfviewer.setDoc(pdfDocument)
        } catch (e: PDFException) {
            options.handler?.onPDFException(e, parentContext)
        }
        binding!!.pdfviewer.gotoPage(pageNumber)
        textToSpeechEngine = TextToSpeech(parentContext, null)
        textToSpeechEngine.setOnUtteranceProgressListener(TWXViewFragmentUtteranceListener(this))
        return binding!!.root
    }

    fun onPageChanged(doc: PDFDoc?, page: Int) {
        // The handler gets the old page before pageNumber moves on.
        options.handler?.onPageChanged(pageNumber, page)
        pageNumber = page
    }

    /** Reads the text aloud, or the current page's text when there is none. */
    fun playPdfTextToSpeech(text: String?) {
        // Without text or a document, this returns without speaking.
        val speech = text ?: pdfDocument?.let { TextPage(it.getPage(pageNumber), 0).getChars(0, -1) } ?: return
        // QUEUE_FLUSH drops whatever was being read; the utterance id names the page, e.g.
        // "page3".
        textToSpeechEngine.speak(speech, TextToSpeech.QUEUE_FLUSH, null, "page$pageNumber")
    }

    override fun onDestroyView() {
        // Each onCreateView creates its own engine, so each view shuts its own down.
        textToSpeechEngine.shutdown()
        binding = null
        super.onDestroyView()
    }
}
