package com.allalin.articlelibrary.data.retrofit.calls

/** The status code the application call ends with: 304 when the stored project was not modified. */
class ApplicationCallsState(var code: Int)
