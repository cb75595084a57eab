package com.allalin.articlelibrary.kits

import com.google.gson.FieldNamingPolicy
import com.google.gson.Gson
import com.google.gson.GsonBuilder

/**
 * The Gson the reader reads the server's JSON with: the models' fields as snake_case keys (their
 * column names, e.g. contentSize as content_size), dates as ISO 8601.
 */
object TWXGsonKit {

    val gson: Gson = GsonBuilder()
        .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
        .setDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX").create()
}
