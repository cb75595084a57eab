/*
 * Serves Picasso image requests for PDF pages and for tiles of JPG or PNG files. Picasso first
 * asks canHandleRequest, then calls load, which picks loadPdf or loadImage by how the uri's
 * decoded path ends. Both read their options from query parameters split out by Path: page, tile
 * indices x and y, split sizes, scale, grid counts and fill colour. loadPdf gets the PDF bytes
 * from assets, a Downloader or a local file and keeps them per thread in pdfDocs, so later tiles
 * of the same file on that thread skip reading them again. It then loads, parses and renders the
 * page into a bitmap, which needs the PDF library initialised when the single instance is built.
 */
package com.allalin.pdflibrary.handler

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.net.Uri
import android.os.Build
import android.util.ArrayMap
import android.util.Log
import android.util.LongSparseArray

import com.foxit.sdk.common.Library
import com.foxit.sdk.common.Progressive
import com.foxit.sdk.common.Renderer
import com.foxit.sdk.common.fxcrt.Matrix2D
import com.foxit.sdk.pdf.PDFDoc
import com.squareup.picasso.Downloader
import com.squareup.picasso.NetworkPolicy
import com.squareup.picasso.Picasso
import com.squareup.picasso.Request
import com.squareup.picasso.RequestHandler

import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream

import kotlin.math.ceil
import kotlin.math.roundToLong

import okhttp3.CacheControl

/**
 * The constructor is private, so instances come only from getInstance; building one initialises
 * the PDF library in init.
 */
class TWXPicassoHandler private constructor(private val appContext: Context) : RequestHandler() {

    companion object {
        /**
         * Created lazily by getInstance; the context given on the first call is the one kept, and
         * later contexts are ignored.
         */
        private var handler: TWXPicassoHandler? = null
        fun getInstance(context: Context): TWXPicassoHandler {
            if (handler == null) {
                handler = TWXPicassoHandler(context)
            }
            return handler!!
        }

        /**
         * Builds an OkHttp request for the url and turns Picasso's network policy bits into a
         * Cache-Control header. A policy of 0 adds no header, so the cache's default rules apply.
         * If disk reads are not allowed, noCache forces a check with the server; if disk writes
         * are not allowed, noStore keeps the response out of the cache. Both can apply together.
         */
        private fun createRequest(uri: String, networkPolicy: Int): okhttp3.Request {
            val cacheControl: CacheControl?
            if (networkPolicy != 0) {
                val builder = CacheControl.Builder()

                if (!NetworkPolicy.shouldReadFromDiskCache(networkPolicy)) {
                    builder.noCache()
                }
                if (!NetworkPolicy.shouldWriteToDiskCache(networkPolicy)) {
                    builder.noStore()
                }
                cacheControl = builder.build()
            } else {
                cacheControl = null
            }

            val builder = okhttp3.Request.Builder().url(uri)
            if (cacheControl != null) {
                builder.cacheControl(cacheControl)
            }
            return builder.build()

        }
    }

    private var downloader: Downloader? = null
    /**
     * Keyed by the id of the calling thread; each entry holds the bytes and path of the PDF that
     * thread loaded last.
     */
    private val pdfDocs: LongSparseArray<TWXPDFInfo> = LongSparseArray<TWXPDFInfo>()
    /**
     * Default options, shared by every decodeRegion call in loadImage.
     */
    private val bitmapOptions = BitmapFactory.Options()

    init {
        try {
            // The library has to be initialised before any PDFDoc is built; a nonzero result code
            // throws, and the catch wraps it so construction fails with a RuntimeException.
            val err = Library.initialize(
                "YOUR_FOXIT_SERIAL_NUMBER", "YOUR_FOXIT_LICENSE_KEY"
            );
            if (err != 0) {
                throw Exception("FAILED TO LOAD LIBRARY")
            }
        } catch (e: Exception) {
            throw RuntimeException(e)
        }

    }

    fun setDownloader(downloader: Downloader?) {
        this.downloader = downloader
    }

    fun destroyLast() {
    }

    /**
     * Accepts a uri whose decoded path contains ".pdf" anywhere, or whose query has
     * handle_by_twixl=true. load returns null for an accepted path that does not end in .pdf, .jpg
     * or .png.
     */
    override fun canHandleRequest(data: Request): Boolean {
        try {
            if (data.uri != null) {
                val path = Path(data.uri.toString())
                if (path.path!!.contains(".pdf")) {
                    return true;
                }
                if (path.getParam("handle_by_twixl").let { it != null && it == "true" }) {
                    return true
                }
            }
        } catch (e: Exception) {
            // A uri that fails to parse is logged and the request is declined rather than thrown.
            Log.e(javaClass.simpleName, "PICASSO CRASH:" + data.uri + " CRASHED", e);
        }
        return false
    }

    /**
     * Numeric parameters default to 0 and scale defaults to 1.0. A value that does not parse as a
     * number throws, and the outer catch rethrows it as a RuntimeException.
     */
    private fun loadPdf(path: Path, data: Request, networkPolicy: Int): RequestHandler.Result? {
        try {
            var from: Picasso.LoadedFrom = Picasso.LoadedFrom.DISK
            var thread = Thread.currentThread()
            var page: Int = 0

            if (path.getParam("page") != null) {
                page = path.getParam("page")!!.toInt()
            }
            // A missing password becomes an empty byte array in startLoad.
            var password: String = path.getParam("password") ?: ""
            var splitWidth: Int = 0
            if (path.getParam("splitwidth") != null) {
                splitWidth = path.getParam("splitwidth")!!.toInt()
            }
            var splitHeight: Int = 0
            if (path.getParam("splitheight") != null) {
                splitHeight = path.getParam("splitheight")!!.toInt()
            }
            var scale: Double = 1.0
            if (path.getParam("scale") != null) {
                scale = path.getParam("scale")!!.toDouble()
            }
            var nx: Int = 0
            if (path.getParam("x") != null) {
                nx = path.getParam("x")!!.toInt()
            }
            var ny: Int = 0
            if (path.getParam("y") != null) {
                ny = path.getParam("y")!!.toInt()
            }
            var verticalTimes: Int = 0
            if (path.getParam("verticalTimes") != null) {
                verticalTimes = path.getParam("verticalTimes")!!.toInt()
            }
            // Only the exact text "true" switches reading to the app's assets.
            var assets: Boolean = path.getParam("assets") == "true"
            // An entry for a different path is dropped; an entry with the same path, or with no
            // path, is reused. Only the byte reading is skipped, because the document is built
            // again from those bytes below.
            var pdfInfo: TWXPDFInfo? = pdfDocs.get(thread.id)
            if (pdfInfo != null) {
                if (pdfInfo.path != null) {
                    if (pdfInfo.path != path.path) {
                        pdfDocs.remove(thread.id)
                        pdfInfo = null
                    }
                }
            } else {
                pdfDocs.remove(thread.id)
            }
            if (pdfInfo == null) {
                if (assets) {
                    var inputStream: InputStream? = null
                    try {
                        // The path is opened relative to the assets root. If the open fails, the
                        // stream stays null, the !! below throws, and the outer catch turns that
                        // into a RuntimeException.
                        inputStream = appContext.resources.assets.open(path.path!!)
                    } catch (e: Exception) {

                    }
                    inputStream!!.let {
                        // The buffer is sized from available() and filled by a single read.
                        val size = it.available()
                        val buffer = ByteArray(size)
                        val bufferedInputStream = BufferedInputStream(it)
                        bufferedInputStream.read(buffer, 0, size)
                        bufferedInputStream.close()
                        it.close()
                        pdfInfo = TWXPDFInfo(buffer, path.path)
                    }
                } else if ((path.path!!.startsWith("www.") || path.path!!.startsWith("http") || path.path!!.startsWith("https")) && downloader != null) {
                    val request = createRequest(path.path!!, networkPolicy)
                    // Downloader.load returns an OkHttp response. On a non-success status the body
                    // is closed before throwing.
                    val response = downloader!!.load(request)
                    val responseBody = response.body()
                    if (!response.isSuccessful) {
                        responseBody!!.close()
                        throw RuntimeException("SOMETHING WHENT WRONG IN DOWNLOAD")
                    }
                    // A null cacheResponse means the bytes came over the network; otherwise the
                    // result is reported as loaded from disk.
                    from =
                        if (response.cacheResponse() == null) Picasso.LoadedFrom.NETWORK else Picasso.LoadedFrom.DISK

                    pdfInfo = TWXPDFInfo(responseBody!!.bytes(), path.path)
                    responseBody.close()

                } else {
                    // The whole file goes into one array whose size is the file length cast to
                    // Int. A missing file or a read error returns null instead of throwing.
                    val file = File(path.path!!)
                    val data = ByteArray(file.length().toInt())
                    try {
                        val fileInputStream = FileInputStream(file)
                        val bis = BufferedInputStream(fileInputStream)
                        bis.read(data, 0, data.size)
                        bis.close()
                    } catch (e: FileNotFoundException) {
                        Log.e("\"\uD83D\uDCA5\" ERROR", e.message!!)
                        return null
                    } catch (e: IOException) {
                        e.printStackTrace()
                        return null
                    }
                    pdfInfo = TWXPDFInfo(data, path.path)
                }
            }
            // The entry is stored before rendering, so the next tile on this thread reuses the
            // bytes even if this render fails.
            pdfDocs.remove(thread.id)
            pdfDocs.put(thread.id, pdfInfo!!)
            val document = PDFDoc(pdfInfo!!.bytes)
            // Loading is progressive: resume is called again until it stops returning
            // e_ToBeContinued.
            val loadProgress =
                document.startLoad(password.toByteArray(), true, null)
            var errCode = Progressive.e_ToBeContinued
            while (errCode == Progressive.e_ToBeContinued) {
                errCode = loadProgress.resume()
            }
            // Any finished state other than e_Error counts as loaded.
            if (errCode != Progressive.e_Error) {
                //if no error occurred
                val pdfPage = document.getPage(page)
                // Parsing runs only for a non-empty page that is not yet parsed, with the same
                // resume loop; a parse error returns null.
                if (!pdfPage.isEmpty && !pdfPage.isParsed) {
                    val parseProgress = pdfPage.startParse(0, null, false)
                    errCode = Progressive.e_ToBeContinued
                    while (errCode == Progressive.e_ToBeContinued) {
                        errCode = parseProgress.resume()
                    }
                    if (errCode == Progressive.e_Error) {
                        return null
                    }
                }
                // Picasso uses a target size of 0 for no resize, and then the page's own size is
                // used.
                var destHeight =
                    if (data.targetHeight == 0) pdfPage.height.toDouble() else data.targetHeight.toDouble()
                val destWidth =
                    if (data.targetWidth == 0) pdfPage.width.toDouble() else data.targetWidth.toDouble()
                if (destWidth == 0.0 || destHeight == 0.0) {
                    return null
                } else {
                    val matrix: Matrix2D
                    val bitmap: Bitmap
                    if (data.centerInside) {
                        // Scales by the larger of side/width and side/height, so the page's
                        // shorter edge matches the smaller target side. Example: a 300x500 target
                        // and a 600x800 page give side 300, scales 0.5 and 0.375, so pageScale is
                        // 0.5 and the bitmap is 300x400.
                        val smallerTargetSide =
                            if (destWidth > destHeight) destHeight else destWidth
                        val pdfWidth = pdfPage.width.toDouble()
                        val pdfHeight = pdfPage.height.toDouble()
                        var pageScale = smallerTargetSide / pdfWidth
                        val heightScale = smallerTargetSide / pdfHeight
                        if (pageScale < heightScale) {
                            pageScale = heightScale
                        }
                        val screenWidth = pdfWidth * pageScale
                        val screenHeight = pdfHeight * pageScale
                        bitmap = Bitmap.createBitmap(
                            screenWidth.roundToLong().toInt(),
                            screenHeight.roundToLong().toInt(),
                            Bitmap.Config.ARGB_8888
                        )
                        // Negative offsets shift the page so that tile (nx, ny), whose size is the
                        // split size times scale, starts at the bitmap's origin. Example:
                        // splitWidth 256, scale 2 and nx 3 give a left offset of -1536.
                        matrix = pdfPage.getDisplayMatrix(
                            ((splitWidth * scale).roundToLong().toInt()) * nx * -1,
                            ((splitHeight * scale).roundToLong().toInt()) * ny * -1,
                            ceil(screenWidth).toInt(),
                            ceil(screenHeight).toInt(),
                            0
                        )
                    } else {
                        var pageHeight: Int
                        var pageWidth: Int
                        // parentWidth and parentHeight give the size of the whole rendered page;
                        // the bitmap below is only a window onto it.
                        if (path.parameters["parentWidth"] != null && path.parameters["parentHeight"] != null) {
                            try {
                                pageWidth = ceil(path.parameters["parentWidth"]!!.toDouble()).toInt()
                                pageHeight = ceil(path.parameters["parentHeight"]!!.toDouble()).toInt()
                            } catch (e: Exception) {
                                // fall back to the page's aspect ratio at the requested width
                                // Example: a 600x800 page rendered at width 300 gives a ratio of
                                // 0.5 and a page height of 400.
                                val widthRatio = destWidth / pdfPage.width
                                pageHeight =
                                    ceil(pdfPage.height * widthRatio).toInt()
                                pageWidth = ceil(destWidth).toInt()
                            }
                        } else {
                            // With no parent size, the page height follows the page's aspect ratio
                            // at the requested width.
                            val widthRatio = destWidth / pdfPage.width
                            pageHeight =
                                ceil(pdfPage.height * widthRatio).toInt()
                            pageWidth = ceil(destWidth).toInt()
                        }

                        val scaledSplitWidth = (splitWidth * scale).roundToLong().toInt()
                        val scaledSplitHeight = (splitHeight * scale).roundToLong().toInt()

                        val startWidth = scaledSplitWidth * nx * -1
                        val startHeight = scaledSplitHeight * ny * -1

                        // On the last row of a grid with more than one row, the bitmap height is
                        // cut to what is left of the page below the tile's top. Example:
                        // pageHeight 1000, scaledSplitHeight 400, ny 2 and verticalTimes 3 give
                        // 1000 - 800 = 200.
                        destHeight = if (verticalTimes > 1 && verticalTimes == ny + 1) (pageHeight - startHeight * -1).toDouble()
                        else destHeight

                        matrix = pdfPage.getDisplayMatrix(startWidth, startHeight, pageWidth, pageHeight, 0)
                        // The bitmap uses the destination size, while the matrix spans the whole
                        // page.
                        bitmap = Bitmap.createBitmap(
                            (Math.ceil(destWidth)).toInt(),
                            (Math.ceil(destHeight)).toInt(),
                            Bitmap.Config.ARGB_8888
                        )

                        if (path.getParam("color") != null) {
                            // The value is parsed as a signed ARGB int, so opaque white is -1.
                            bitmap.eraseColor(path.getParam("color")!!.toInt())
                        }
                    }

                    // Rendering uses the same resume loop until it stops returning
                    // e_ToBeContinued.
                    val renderProgress =
                        Renderer(bitmap, true).startRender(pdfPage, matrix, null)

                    errCode = Progressive.e_ToBeContinued
                    while (errCode == Progressive.e_ToBeContinued) {
                        errCode = renderProgress.resume()
                    }

                    // ARGB_8888 or no config returns the rendered bitmap as it is; any other
                    // config gets a copy drawn onto a new bitmap.
                    if (Bitmap.Config.ARGB_8888 == data.config) {
                        //return the requested bitmap.
                        return RequestHandler.Result(bitmap, from)
                    } else if (data.config != null) {
                        //convert Bitmap format to the format required.
                        var convertedBitmap =
                            Bitmap.createBitmap(bitmap.width, bitmap.height, data.config!!)
                        val canvas = Canvas(convertedBitmap)
                        if (data.config === Bitmap.Config.RGB_565) {
                            // RGB_565 has no alpha, so the canvas is filled white first and
                            // transparent parts of the render come out white.
                            canvas.drawARGB(0xff, 0xff, 0xff, 0xff)
                        }
                        canvas.drawBitmap(bitmap, 0f, 0f, Paint())
                        return RequestHandler.Result(convertedBitmap, from)
                    } else {
                        return RequestHandler.Result(bitmap, from)
                    }
                }
            } else {
                return null
            }
        } catch (e: Exception) {
            // Every failure in loadPdf is logged and rethrown wrapped, so Picasso sees the request
            // as failed.
            Log.e("ERROR", e.message!!)
            throw RuntimeException(e)
        }
    }

    /**
     * Decodes one cell of a horizontalTimes by verticalTimes grid from a local image. Cell sizes
     * use integer division, so leftover pixels at the right and bottom are never decoded. Example:
     * a 1000x700 image in a 3x2 grid has 333x350 cells, and x=1, y=1 gives Rect(333, 350, 666,
     * 700). Both counts must be positive, because their default of 0 makes the division throw,
     * which is rethrown wrapped.
     */
    private fun loadImage(path: Path): RequestHandler.Result? {
        var nx: Int = 0
        if (path.getParam("x") != null) {
            nx = path.getParam("x")!!.toInt()
        }
        var ny: Int = 0
        if (path.getParam("y") != null) {
            ny = path.getParam("y")!!.toInt()
        }
        var horizontalTimes: Int = 0
        if (path.getParam("horizontalTimes") != null) {
            horizontalTimes = path.getParam("horizontalTimes")!!.toInt()
        }
        var verticalTimes: Int = 0
        if (path.getParam("verticalTimes") != null) {
            verticalTimes = path.getParam("verticalTimes")!!.toInt()
        }

        return try {
            // From API S the one-argument factory is used; older versions pass isShareable as
            // true.
            val decoder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                BitmapRegionDecoder.newInstance(path.path!!)!!
            } else {
                BitmapRegionDecoder.newInstance(path.path!!, true)!!
            }
            val portionHeightOriginal: Int = decoder.height / verticalTimes
            val portionWidthOriginal: Int = decoder.width / horizontalTimes

            val newBitmap = decoder.decodeRegion(
                Rect(
                    nx * portionWidthOriginal,
                    ny * portionHeightOriginal,
                    (nx * portionWidthOriginal) + portionWidthOriginal,
                    (ny * portionHeightOriginal) + portionHeightOriginal
                ), bitmapOptions
            )
            RequestHandler.Result(newBitmap, Picasso.LoadedFrom.DISK)
        } catch (e: Exception) {
            Log.e("PICASSO ERROR", "PICASSO ERROR", e)
            throw RuntimeException(e)
        }


    }

    /**
     * Picks the loader by the decoded path's ending. Any other ending returns null, so Picasso
     * gets no result.
     */
    override fun load(data: Request, networkPolicy: Int): RequestHandler.Result? {
        val path = Path(data.uri.toString())
        if (path.path!!.endsWith(".pdf")) {
            return loadPdf(path, data, networkPolicy)
        } else {
            if (path.path!!.endsWith(".jpg") || path.path!!.endsWith(".png")) {
                return loadImage(path)
            }
            return null
        }
    }

    // Splits a uri into its path and its query parameters.
    private class Path(uri: String) {
        var parameters: MutableMap<String, String> = HashMap()
        var path: String? = null

        init {
            // Percent escapes are decoded, so "%20" gives a space, "%2C" a comma and "%2F" a "/".
            val s = Uri.decode(uri)
            // Decoding happens before the split, so an encoded "?", "&" or "=" inside a value acts
            // as a separator.
            if (s.indexOf('?') != -1) {
                path = s.substring(0, s.indexOf('?'))
                var i = s.indexOf('?') + 1
                // The map is swapped for an ArrayMap only when the uri has a query.
                parameters = ArrayMap()
                // i points just past the '?' or past each '&'. When no '&' remains, indexOf gives
                // -1 and i becomes 0, which ends the loop. A pair with no '=' makes substring
                // throw, and parsing stops there. A repeated key keeps its last value. Example:
                // "a.pdf?page=2&x=1" gives path "a.pdf", page "2" and x "1".
                while (i > 0) {
                    try {
                        val key = s.substring(i, s.indexOf("=", i))
                        val value = if (s.indexOf('&', i) != -1) {
                            s.substring(s.indexOf("=", i) + 1, s.indexOf('&', i))
                        } else {
                            s.substring(s.indexOf("=", i) + 1)
                        }
                        i = s.indexOf('&', i) + 1
                        parameters[key] = value
                    } catch (e: Exception) {
                        break
                    }
                }
            } else {
                path = s
            }
        }

        fun getParam(param: String): String? {
            return parameters[param]
        }
    }

    /**
     * Holds a PDF's raw bytes and the path they came from; loadPdf compares the path to decide
     * whether to reuse the bytes.
     */
    private class TWXPDFInfo(val bytes: ByteArray, val path: String?)

}
