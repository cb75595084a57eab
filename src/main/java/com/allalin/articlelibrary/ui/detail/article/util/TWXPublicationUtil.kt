package com.allalin.articlelibrary.ui.detail.article.util

import com.allalin.articlelibrary.kits.TWXFileKit
import kotlin.math.roundToInt

/**
 * Picks the publication.xml variant for a device type and qualifies image filenames
 * with the multiplier of that variant.
 * <p>
 * PHONE XL - 852x393@3x
 * <p>
 * PHONE L - 736x414@3x
 * <p>
 * PHONE M - 667x375@2x
 * <p>
 * PHONE S - 568x320@2x
 * <p>
 * TABLET ANDROID 7 - 1024x600@1x
 * <p>
 * TABLET ANDROID 10 - 1280x800@1x
 * <p>
 * TABLET IPAD - 1024x768@1x (plain publication.xml)
 */
object TWXPublicationUtil {

    /**
     * Returns the best matching publication xml in the given path for the device type,
     * falling back to publication.xml.
     */
    fun getXmlFileForDevice(articlePath: String?, deviceType: String): String {
        // list the xml files in the given path
        val contents = TWXFileKit.listContentsOfPath(articlePath, ".xml")
        // Each device type tries its own file first, then the fallbacks in the order given; an
        // unknown type or no match gives publication.xml.
        if (deviceType.equals("android10", ignoreCase = true)) {
            // ANDROID10 -> ANDROID7 -> IPAD
            if (contents.contains(XmlTypes.TABLET_ANDROID10.filename())) {
                return XmlTypes.TABLET_ANDROID10.filename()
            } else if (contents.contains(XmlTypes.TABLET_ANDROID7.filename())) {
                return XmlTypes.TABLET_ANDROID7.filename()
            } else if (contents.contains(XmlTypes.TABLET_IPAD.filename())) {
                return XmlTypes.TABLET_IPAD.filename()
            }
        } else if (deviceType.equals("android7", ignoreCase = true)) {
            // ANDROID7 -> ANDROID10 -> IPAD
            if (contents.contains(XmlTypes.TABLET_ANDROID7.filename())) {
                return XmlTypes.TABLET_ANDROID7.filename()
            } else if (contents.contains(XmlTypes.TABLET_ANDROID10.filename())) {
                return XmlTypes.TABLET_ANDROID10.filename()
            } else if (contents.contains(XmlTypes.TABLET_IPAD.filename())) {
                return XmlTypes.TABLET_IPAD.filename()
            }
        } else if (deviceType.equals("phone_xl", ignoreCase = true)) {
            // render XL -> L -> M -> S
            if (contents.contains(XmlTypes.PHONE_XL.filename())) {
                return XmlTypes.PHONE_XL.filename()
            } else if (contents.contains(XmlTypes.PHONE_L.filename())) {
                return XmlTypes.PHONE_L.filename()
            } else if (contents.contains(XmlTypes.PHONE_M.filename())) {
                return XmlTypes.PHONE_M.filename()
            } else if (contents.contains(XmlTypes.PHONE_S.filename())) {
                return XmlTypes.PHONE_S.filename()
            }

        } else if (deviceType.equals("phone_l", ignoreCase = true)) {
            // render L -> M -> S -> XL
            if (contents.contains(XmlTypes.PHONE_L.filename())) {
                return XmlTypes.PHONE_L.filename()
            } else if (contents.contains(XmlTypes.PHONE_M.filename())) {
                return XmlTypes.PHONE_M.filename()
            } else if (contents.contains(XmlTypes.PHONE_S.filename())) {
                return XmlTypes.PHONE_S.filename()
            } else if (contents.contains(XmlTypes.PHONE_XL.filename())) {
                return XmlTypes.PHONE_XL.filename()
            }
        } else if (deviceType.equals("phone_m", ignoreCase = true)) {
            // render M -> S -> L
            if (contents.contains(XmlTypes.PHONE_M.filename())) {
                return XmlTypes.PHONE_M.filename()
            } else if (contents.contains(XmlTypes.PHONE_S.filename())) {
                return XmlTypes.PHONE_S.filename()
            } else if (contents.contains(XmlTypes.PHONE_L.filename())) {
                return XmlTypes.PHONE_L.filename()
            }
        } else if (deviceType.equals("phone_s", ignoreCase = true)) {
            // render S -> M -> L
            if (contents.contains(XmlTypes.PHONE_S.filename())) {
                return XmlTypes.PHONE_S.filename()
            } else if (contents.contains(XmlTypes.PHONE_M.filename())) {
                return XmlTypes.PHONE_M.filename()
            } else if (contents.contains(XmlTypes.PHONE_L.filename())) {
                return XmlTypes.PHONE_L.filename()
            }
        }
        // Also the iPad filename, so an iPad match and the default give the same result.
        return "publication.xml"
    }

    /**
     * Generate the qualified filename of an image based on the given publication.xml file
     * - do not qualify PDF
     *
     * @param filename  (e.g. pages/300.jpg)
     * @param publicationXml used for qualification
     * @return qualified filename (e.g. pages/300@2x.jpg)
     */
    fun getQualifiedFilename(filename: String, publicationXml: XmlTypes?): String {
        var qualifiedFilename: String = filename
        // only qualify images (no PDFs)
        val fileExt: String = TWXFileKit.getExtension(filename)
        // PDFs are vector content and are never given an @Nx suffix.
        if (fileExt.equals("pdf", ignoreCase = true)) {
            return filename
        }
        // A null variant or a 1x variant leaves the name unchanged.
        if (publicationXml != null && publicationXml.multiplier > 1) {
            // if the filename has already been transformed (contains "@3x." or "@2x.")
            if (filename.contains(("@" + publicationXml.multiplier) + "x.")) {
                return filename
            }

            // filename does not have multiplier add one
            val dotIndex = qualifiedFilename.lastIndexOf('.')
            // A name with no dot gets no suffix and is returned as is.
            if (dotIndex != -1) {
                return qualifiedFilename.substring(0, dotIndex) + ("@" + publicationXml.multiplier) + "x" + qualifiedFilename.substring(dotIndex)
            }
        }
        return qualifiedFilename
    }

    /**
     * Round the input value to the nearest int
     */
    fun getEffectiveDimension(distance: Double): Int {
        // Halves round up, e.g. 2.5 gives 3 and -2.5 gives -2.
        return distance.roundToInt()
    }

    /**
     * Returns the given publication xml type
     */
    fun getPublicationXmlType(publicationXml: XmlTypes): XmlTypes {
        return publicationXml
    }

    /**
     * Helper for publication.xml
     */
    enum class XmlTypes(
        private val rawWidth: Int,
        private val rawHeight: Int,
        val multiplier: Int,
        val isPhone: Boolean
    ) {

        // phones
        PHONE_S(568, 320, 2, true),
        /**
         * PHONE_S and PHONE_M are 2x, PHONE_L and PHONE_XL are 3x; tablets are 1x and are never
         * qualified.
         */
        PHONE_M(667, 375, 2, true),
        PHONE_L(736, 414, 3, true),
        PHONE_XL(852, 393, 3, true),

        // tablets
        TABLET_ANDROID7(1024, 600, 1, false),
        /**
         * Its filename is publication_1280x800.xml.
         */
        TABLET_ANDROID10(1280, 800, 1, false),
        TABLET_IPAD(1024, 768, 1, false);

        /**
         * The dimensions as WIDTHxHEIGHT
         */
        fun getName(): String = "${rawWidth}x${rawHeight}"

        /**
         * The filename of each xml; the iPad size uses the plain publication.xml
         */
        fun filename(): String {
            // 1024x768 is the only size that maps to the plain publication.xml; TABLET_ANDROID7
            // shares the 1024 width but gets publication_1024x600.xml.
            return if (rawWidth == 1024 && rawHeight == 768) {
                "publication.xml"
            } else {
                "publication_${getName()}.xml"
            }
        }
    }
}
