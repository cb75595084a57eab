package com.allalin.articlelibrary.data.room.interfaces

/** A style a collection cell can be drawn with. */
interface TWXIStyle
