package com.allalin.articlelibrary.data.download.models

/**
 * What keeping collections offline takes: sizes in bytes of the item archives (fileSizes by item
 * id, totalSize), what of it is still missing (toDownload, articleCount items), the cover images
 * (imageSizes by address, 0 while not stored) and maxSize, all the download may take. throwable
 * is ERROR_NOT_ENOUGH_SPACE when the missing part does not fit on the device.
 */
class TWXOfflineInfo(
    val totalSize: Long,
    val toDownload: Long,
    val articleCount: Int,
    val fileSizes: Map<String, Long>,
    val imageSizes: Map<String, Int>,
    val maxSize: Long,
    val throwable: Throwable?
)
