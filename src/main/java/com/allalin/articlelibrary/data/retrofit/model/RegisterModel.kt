package com.allalin.articlelibrary.data.retrofit.model

/** The answer to a test device registration; nothing of it is read. */
class RegisterModel
