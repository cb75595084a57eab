/*
 * Carries the viewer's configuration and opens the PDF it points to on demand. The public
 * constructor takes its colours from app resources. getDoc() reads the file, loads it with the
 * password and caches the container, then fills in the title, two-up and encryption values;
 * getTitle() and isTwoUp() depend on that having happened. The options pass between components as
 * a Parcelable: the parcel constructor and writeToParcel must keep the same field order, and the
 * document is never written, so a receiver reopens it on its next getDoc().
 */
package com.allalin.pdflibrary.models

import android.content.Context
import android.os.Build
import android.os.Parcel
import android.os.Parcelable

import androidx.core.content.ContextCompat

import com.foxit.sdk.PDFException
import com.foxit.sdk.common.Progressive
import com.foxit.sdk.pdf.PDFDoc
import com.allalin.pdflibrary.R
import com.allalin.pdflibrary.handler.TWXPdfIHandler

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.IOException

/**
 * Class containing all the options needed to initialize the PDF Viewer
 */
class TWXPdfReaderOptions : Parcelable{
    /**
     * clean option by removing the doc from memory. The next getDoc() will re-open socments, etc.
     */
    fun cleanDoc(): PDFDoc? {
        // Dropping the cached container makes getDoc() run initDoc again, rereading and reloading
        // the file; a title that is already set is kept.
        doc = null
        return getDoc()
    }
    /**
     * Null until getDoc() creates a container. It is cleared again by cleanDoc(), by a failed
     * getDoc() and by writeToParcel.
     */
    private var doc: TWXPdfContainer? = null
    val path: String?
    private var title: String? = null
    private var isToolbarVisible: Boolean = true
    var toolbarColor: Int = 0
    var isToolbarSearchButtonVisible: Boolean = true
    var isToolbarShareButtonVisible: Boolean = true
    var isToolbarOverviewButtonVisible: Boolean = true
    var isToolbarTableOfContentVisible: Boolean = true
    var backgroundColor: Int = 0
    val password: String?
    var isDocInited : Boolean = true
        private set
    var focusBackground: Int = 0
    var page: Int = 0
    var handler: TWXPdfIHandler? = null
    var titleSize: Float = 0.toFloat()
    var titleTypefacePath: String? = null
    private var showBackButton = true
    var toolbarTextColor: Int = 0
    var toolbarIconTintColor: Int = 0

    /**
     * Null means not yet computed. It is parcelled as 0, 1 or 2 for null, true or false.
     */
    private var isTwoUp: Boolean? = null
    var isEncrypted: Boolean? = null


    /**
     * Gets the title. Call this method after initialization of the document
     * @return the string
     */
    fun getTitle(): String {
        // A title passed to the constructor or setTitle is returned as is; otherwise one exists
        // only after getDoc() has derived it from the document.
        return title
                ?: throw RuntimeException("First initialize the doc before getting the title")
    }

    /**
     * Sets the title.
     * @param title the new string
     */
    fun setTitle(title: String?) {
        this.title = title
    }


    constructor(context: Context?, pathname: String?, title: String?, password: String?) {
        this.path = pathname
        this.title = title
        this.password = password

        // context must not be null despite its type, because the !! throws. Text colour and icon
        // tint both read R.color.textToolbar.
        toolbarColor = ContextCompat.getColor(context!!, R.color.toolbarColor)
        backgroundColor = ContextCompat.getColor(context, R.color.background)
        focusBackground = ContextCompat.getColor(context, R.color.focusColor)
        toolbarTextColor = ContextCompat.getColor(context, R.color.textToolbar)
        toolbarIconTintColor = ContextCompat.getColor(context, R.color.textToolbar)
    }

    /**
     * Returns the Foxit Doc used by the PDF Viewer.
     * Use this method to pre-initialize.
     * Beware that certain handlers will best be used to handle exceptions i.e. password protected docs.
     * @return the doc
     */
    fun getDoc(): PDFDoc? {
        // Loading runs only while no container is cached. A PDFException goes to handler and an
        // IOException is printed; both leave doc null, so a later call tries again.
        if (doc == null) {
            try {
                isDocInited = initDoc()
            } catch (e: PDFException) {
                isDocInited = false
                doc = null
                handler?.onPDFException(e, null)
            } catch (e: IOException) {
                isDocInited = false
                doc = null
                e.printStackTrace() //Could not read file
            }
            try {
                // The title and view mode are filled in only when still unset, so values supplied
                // by the caller or restored from a parcel are kept.
                if (title == null && isDocInited) {
                    title = TWXPdfDocHelper.getTitle(doc!!.doc, path!!)
                }
                if (isTwoUp == null && isDocInited) {
                    isTwoUp = TWXPdfDocHelper.getOptimalViewMode(doc!!.doc) == TWXPdfDocHelper.VIEWMODE_TWO_UP
                }
                // This tests doc rather than isDocInited, so a container whose password load
                // failed still reports whether it is encrypted.
                if (isEncrypted == null && doc != null){
                    isEncrypted = doc!!.doc.isEncrypted
                }
            } catch (e: PDFException) {
                handler?.onPDFException(e, null)
            }

        }
        // The document is returned even when initDoc created the container but reported failure,
        // for example on a load error; isDocInited tells the two cases apart.
        return doc?.let {
            return it.doc
        }

    }


    /**
     * Returns true if the receever must show as a two up.
     * The doc must be initialized to call this method.
     */
    fun isTwoUp(): Boolean {
        // Throws until the value is computed by getDoc() or restored from a parcel.
        return isTwoUp ?: throw RuntimeException("INITIALIZE DOC before getting the thow up")
    }

    /**
     * Inits the doc for the PDF File
     * @return true, if doc is initialized
     */
    private fun initDoc(): Boolean {

        //No path, no initialization
        this.path?.let { path ->
            val file = File(path)
            // A missing file returns false instead of throwing, unlike TWXPdfContainer's path
            // constructor.
            if (!file.exists()) return false

            // The whole file is read into memory and passed to the container's byte constructor.
            val size = file.length().toInt()
            val bytes = ByteArray(size)

            val buf = BufferedInputStream(FileInputStream(file))
            buf.read(bytes, 0, bytes.size)
            buf.close()

            //Contain the buffered Doc
            doc = TWXPdfContainer(bytes, path)


            // A document opened without a password is loaded with an empty one.
            if (!doc!!.doc.isEmpty) {
                // A null password becomes an empty byte array. startLoad returns a progressive
                // task, and resume() is called until its state leaves e_ToBeContinued; e_Error
                // returns false with the container already stored.
                val progressive = doc!!.doc.startLoad((password ?: "").toByteArray(), false, null)
                var state = Progressive.e_ToBeContinued
                while (state == Progressive.e_ToBeContinued) {
                    state = progressive.resume()
                }
                if (state == Progressive.e_Error) {
                    return false
                }
            }
            // These are set only after a successful load, so getDoc() finds them already filled
            // and skips its own lookup.
            isTwoUp = TWXPdfDocHelper.getOptimalViewMode(doc!!.doc) == TWXPdfDocHelper.VIEWMODE_TWO_UP
            isEncrypted = doc!!.doc.isEncrypted
            return true
        }
        return false
    }

    //BELOW: PARCELABLE METHODS

    /**
     * Should show back button
     */
    fun showBackButton() = showBackButton

    /**
     * Fields are read in exactly the order writeToParcel writes them, so any change to one side
     * must be mirrored in the other.
     */
    private constructor(parcel: Parcel) {
        path = parcel.readString()
        title = parcel.readString()
        isToolbarVisible = parcel.readByte().toInt() != 0
        toolbarColor = parcel.readInt()
        toolbarTextColor = parcel.readInt()
        toolbarIconTintColor = parcel.readInt()
        isToolbarSearchButtonVisible = parcel.readByte().toInt() != 0
        isToolbarShareButtonVisible = parcel.readByte().toInt() != 0
        isToolbarOverviewButtonVisible = parcel.readByte().toInt() != 0
        isToolbarTableOfContentVisible = parcel.readByte().toInt() != 0
        backgroundColor = parcel.readInt()
        val booleanValue = parcel.readByte()
        // A byte of 0 restores null, 1 gives true and any other value gives false.
        isTwoUp = if (booleanValue.toInt() == 0) null else booleanValue.toInt() == 1
        password = parcel.readString()
        focusBackground = parcel.readInt()

        page = parcel.readInt()
        titleSize = parcel.readFloat()
        titleTypefacePath = parcel.readString()
        // The typed readParcelable overload exists from API 33 onward; older versions fall back to
        // the deprecated untyped call.
        handler = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            parcel.readParcelable(TWXPdfIHandler::class.java.classLoader, TWXPdfIHandler::class.java)
        } else {
            @Suppress("DEPRECATION")
            parcel.readParcelable(TWXPdfIHandler::class.java.classLoader)
        }
        showBackButton = parcel.readByte().toInt() == 1
        val booleanEncrypted = parcel.readByte()
        // The same encoding is used as for isTwoUp: 0 means null, 1 means true and any other value
        // means false.
        isEncrypted = when (booleanEncrypted.toInt()) {
            0 -> {
                null
            }
            1 -> {
                true
            }
            else -> {
                false
            }
        }

    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(path)
        dest.writeString(title)
        if (isToolbarVisible)
            dest.writeByte(1.toByte())
        else
            dest.writeByte(0.toByte())
        dest.writeInt(toolbarColor)
        dest.writeInt(toolbarTextColor)
        dest.writeInt(toolbarIconTintColor)
        if (isToolbarSearchButtonVisible)
            dest.writeByte(1.toByte())
        else
            dest.writeByte(0.toByte())

        if (isToolbarShareButtonVisible)
            dest.writeByte(1.toByte())
        else
            dest.writeByte(0.toByte())

        if (isToolbarOverviewButtonVisible)
            dest.writeByte(1.toByte())
        else
            dest.writeByte(0.toByte())

        if (isToolbarTableOfContentVisible)
            dest.writeByte(1.toByte())
        else
            dest.writeByte(0.toByte())

        dest.writeInt(backgroundColor)

        if (isTwoUp == null) {
            dest.writeByte(0.toByte())
        } else if (isTwoUp!!) {
            dest.writeByte(1.toByte())
        } else {
            dest.writeByte(2.toByte())
        }
        dest.writeString(password)
        dest.writeInt(focusBackground)
        dest.writeInt(page)
        dest.writeFloat(titleSize)
        dest.writeString(titleTypefacePath)
        // handler is written as a Parcelable, and a null handler is written as null.
        dest.writeParcelable(handler, flags)
        if (showBackButton)
            dest.writeByte(1.toByte())
        else
            dest.writeByte(0.toByte())
        if (isEncrypted == null) {
            dest.writeByte(0.toByte())
        } else if (isEncrypted!!) {
            dest.writeByte(1.toByte())
        } else {
            dest.writeByte(2.toByte())
        }
        // Parcelling also clears this instance's cached document, so its next getDoc() reopens the
        // file.
        doc = null
    }


    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<TWXPdfReaderOptions> = object : Parcelable.Creator<TWXPdfReaderOptions> {
            override fun createFromParcel(parcel: Parcel): TWXPdfReaderOptions {
                return TWXPdfReaderOptions(parcel)
            }

            override fun newArray(size: Int): Array<TWXPdfReaderOptions?> {
                return arrayOfNulls(size)
            }
        }

    }

}
