/*
 * Hosts the PDF reader. onCreate takes the parcelled options from the intent, colours the action
 * bar and places a TWXViewFragment holding the same options in the content area. The menu is
 * rebuilt from isSpeaking each time invalidateOptionsMenu runs. Starting or stopping speech
 * therefore flips that flag and invalidates the menu, which swaps the play and pause items.
 * pauseSpeechConfig posts its work to the UI thread, so the flag and the menu change only there,
 * whichever thread calls it.
 */
package com.allalin.pdflibrary

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import com.allalin.pdflibrary.models.TWXPdfReaderOptions

/**
 * The PDF screen: the options (extra "options") give the document, the page and the bar colours;
 * the bar holds share (when the options show it) and read aloud.
 */
class TWXPdfViewActivity : AppCompatActivity() {

    private lateinit var options: TWXPdfReaderOptions
    private lateinit var fragment: TWXViewFragment
    private var isSpeaking = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The extra is required: if it is missing, the !! throws and the screen fails in onCreate.
        options = intent.getParcelableExtra("options")!!
        supportActionBar?.setBackgroundDrawable(ColorDrawable(options.toolbarColor))
        supportActionBar?.setDisplayHomeAsUpEnabled(options.showBackButton())
        fragment = TWXViewFragment().apply { arguments = Bundle().apply { putParcelable("options", options) } }
        // commitNow runs the transaction at once instead of posting it.
        supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitNow()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        if (options.isToolbarShareButtonVisible) {
            menu.add(0, R.id.pdf_action_share, 0, R.string.pdf_share).setIcon(R.drawable.ic_share)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        }
        menu.add(0, R.id.pdf_action_speech, 0, if (isSpeaking) R.string.pdf_stop_reading else R.string.pdf_read_aloud)
            .setIcon(if (isSpeaking) android.R.drawable.ic_media_pause else android.R.drawable.ic_media_play)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        // Each icon is mutated before tinting, so the tint stays on this menu's copy and does not
        // spread to other users of the shared drawable.
        for (i in 0 until menu.size()) menu.getItem(i).icon?.mutate()?.setTint(options.toolbarIconTintColor)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
            R.id.pdf_action_share -> options.handler?.onShareButtonClicked(this, options.path)
            R.id.pdf_action_speech -> if (isSpeaking) {
                fragment.textToSpeechEngine.stop()
                // Resets the flag and the menu here, because stop() alone does not touch
                // isSpeaking.
                pauseSpeechConfig()
            } else {
                isSpeaking = true
                // Passing null makes the fragment read the text of its current page.
                fragment.playPdfTextToSpeech(null)
                invalidateOptionsMenu()
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    /** Reading aloud has stopped: the bar offers it again. Called from the speech thread too. */
    fun pauseSpeechConfig() = runOnUiThread {
        isSpeaking = false
        invalidateOptionsMenu()
    }
}
