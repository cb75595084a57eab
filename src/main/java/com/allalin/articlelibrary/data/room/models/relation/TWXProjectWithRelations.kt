/*
 * Plain holder with no Room annotations that gathers a project and all its related rows in one
 * object; every part is nullable, so callers must check each one before use.
 */
package com.allalin.articlelibrary.data.room.models.relation

import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXCustomFont
import com.allalin.articlelibrary.data.room.models.TWXDuration
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.room.models.TWXProject

/** A project with everything it holds, as the application call returns it. */
class TWXProjectWithRelations {
    var project: TWXProject? = null
    var entitlements: TWXEntitlements? = null
    var durations: List<TWXDuration>? = null
    var fonts: List<TWXCustomFont>? = null
    var collectionStyles: List<TWXCollectionStyle>? = null
    var collections: List<TWXCollection>? = null
    var itemStyles: List<TWXItemStyle>? = null
    var items: List<TWXContentItem>? = null
    /**
     * String keys mapping to untyped inner maps; nothing here checks what those inner maps
     * contain.
     */
    var scripting: HashMap<String, HashMap<*, *>>? = null

    /**
     * Nested holder for a single token string, which may be null.
     */
    class TWXEntitlements {
        var token: String? = null
    }
}
