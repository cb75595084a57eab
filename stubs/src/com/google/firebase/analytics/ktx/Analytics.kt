// Stand-in for com.google.firebase.analytics.ktx (firebase-analytics-ktx, not served here): the
// Firebase.analytics extension, giving the one FirebaseAnalytics stand-in of the program.
package com.google.firebase.analytics.ktx

import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.ktx.Firebase

val Firebase.analytics: FirebaseAnalytics
    get() = FirebaseAnalytics.instance
