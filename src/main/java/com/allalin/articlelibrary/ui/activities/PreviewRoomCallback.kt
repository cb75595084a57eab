package com.allalin.articlelibrary.ui.activities

import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXCollectionStyle
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import org.w3c.dom.Element

/**
 * Preview of a local publication: stores a project with one root collection, opened as detail, that
 * holds one item per article. Item i is the folder "<i>/v0" that loadPreviewProject wrote into the
 * content repository; its article URL is the publication's folder, against which its media resolve.
 */
internal class PreviewRoomCallback(
    private val name: String?, private val count: Int, private val articles: List<Element>, scrubbed: Boolean,
    private val rootFolder: String, private val activity: TWXProjectActivity
) : RoomCallback<Any?> {
    override fun executeQuery(database: TWXDatabase): Any? {
        val project = TWXProject()
        // A single id ties the project, the style, the collection and every item together.
        project.id = PREVIEW_ID
        project.name = name
        project.title = name
        project.navBarBackgroundColor = "#FFFFFF"
        project.navBarForegroundColor = "#000000"
        project.navBarTintColor = "#000000"
        project.offlineMode = true
        // The project is stored before the rows that refer to it.
        database.projectsDao().insert(project)
        // The detail screen lays out its pages only with a collection style: a plain white one.
        val style = TWXCollectionStyle()
        style.id = PREVIEW_ID
        style.projectId = PREVIEW_ID
        style.backgroundColor = "#FFFFFF"
        style.textColor = "#000000"
        style.allowSwipingInDetailView = true
        database.collectionStyleDao().insert(style)
        val root = TWXCollection(PREVIEW_ID, null, null, PREVIEW_ID, PREVIEW_ID, name, name, true, false, true, false, null, null,
            "detail", null, 0, null, null, true, false, null, null, false)
        database.collectionsDao().insert(root)
        // count must not exceed articles.size, or articles[i] throws.
        for (i in 0 until count) {
            // An absent attribute reads as "". For example, name "Spring" and i 0 give "Spring 1";
            // a null name gives "1".
            val title = articles[i].getAttribute("name").takeUnless { it.isNullOrEmpty() } ?: "${name ?: ""} ${i + 1}".trim()
            // The sort order is i, so the items keep the article order. The id "<i>/v0" matches
            // the written folder.
            database.itemDao().insert(TWXContentItem("$i/v0", PREVIEW_ID, PREVIEW_ID, null, null, null, "$i", title, rootFolder, null,
                true, false, null, 0, 0, null, true, true, true, true, null, null, "indesign-article", null, null, null, null, 0, i.toLong(), null, null, 0))
        }
        // The shared fields are set here, before onResult opens the root.
        TWXProjectActivity.project = project
        TWXProjectActivity.rootCollection = root
        return project
    }

    override fun onResult(result: Any?) {
        activity.goToRootCollection(false)
    }

    private companion object {
        const val PREVIEW_ID = "preview"
    }
}
