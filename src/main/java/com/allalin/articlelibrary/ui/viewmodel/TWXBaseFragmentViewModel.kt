/*
 * Base view model for fragment screens that keeps the project in an ObservableField for data
 * binding, along with the activity and a fragment switcher; its string helpers resolve resources
 * through that activity.
 */
package com.allalin.articlelibrary.ui.viewmodel

import android.app.Activity

import androidx.databinding.ObservableField
import androidx.fragment.app.Fragment

import com.allalin.articlelibrary.data.room.models.TWXProject

open class TWXBaseFragmentViewModel<T : Fragment?> protected constructor(project: TWXProject?, activity: Activity, switcher: TWXFragmentSwitcher) : TWXBaseViewModel() {

    protected var switcher: TWXFragmentSwitcher
    var project: ObservableField<TWXProject?> = ObservableField()
    var activity: Activity = activity
        protected set

    init {
        this.project.set(project)
        this.switcher = switcher
    }

    protected fun getString(stringId: Int): String {
        return activity.getString(stringId)
    }

    /**
     * The args are spread as the format arguments of the string resource.
     */
    protected fun getString(stringId: Int, vararg args: Any?): String {
        return activity.getString(stringId, *args)
    }
}
