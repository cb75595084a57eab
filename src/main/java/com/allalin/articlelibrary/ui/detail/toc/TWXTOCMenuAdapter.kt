/*
 * Builds its rows in a database task. updateCollection reads the collection's items, drops nulls
 * and items hidden from the TOC, sorts by sortOrder and resolves each title. It then swaps in the
 * whole list and redraws. Rows are plain TextViews made in code, bound to the pair's title and to
 * a click listener carrying the item.
 */
package com.allalin.articlelibrary.ui.detail.toc

import android.content.Context
import android.util.TypedValue
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.allalin.articlelibrary.data.room.RoomCallback
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.TWXDatabaseHelper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.kits.TWXPixelKit
import com.allalin.articlelibrary.util.categories.TWXString

/**
 * Table of contents of a collection: the items shown in the TOC, in sort order, each titled by its
 * item style's TOC title template when it has one, otherwise by its title. A tap hands the item
 * to the listener.
 */
class TWXTOCMenuAdapter(private val context: Context, private val listener: MenuItemSelectedListener, project: TWXProject?) :
    RecyclerView.Adapter<TWXTOCMenuAdapter.TOCViewHolder>() {

    interface MenuItemSelectedListener {
        fun menuItemSelected(contentItem: TWXContentItem?)
    }

    class TOCViewHolder(val textView: TextView) : RecyclerView.ViewHolder(textView)

    /**
     * Empty until the first updateCollection returns, so no rows show before that.
     */
    private var entries: List<Pair<TWXContentItem, String?>> = emptyList()

    fun updateCollection(context: Context, project: TWXProject, collection: TWXCollection) {
        TWXDatabaseHelper.executeTask(context, object : RoomCallback<List<Pair<TWXContentItem, String?>>> {
            override fun executeQuery(database: TWXDatabase): List<Pair<TWXContentItem, String?>> =
                database.itemDao()!!.getAllFromCollectionId(project.id, collection.id)
                    .filterNotNull().filter { it.showInToc }.sortedBy { it.sortOrder }
                    .map { item ->
                        val itemStyle = database.itemStyleDao()!!.getById(project.id, item.id)
                        // The item style is looked up per item by project and item id. Without a
                        // style or its TOC style, the plain title is used.
                        val tocStyle = itemStyle?.tocStyle
                        item to if (tocStyle != null) {
                            // The template is first remapped against the item's text library and
                            // then transformed. A TOC style must carry tocTitleTextTransform, as
                            // the !! throws otherwise.
                            itemStyle!!.transformString(TWXString.remapString(tocStyle.tocTitleText, item.textLibrary), tocStyle.tocTitleTextTransform!!)
                        } else item.title
                    }

            override fun onResult(result: Any?) {
                @Suppress("UNCHECKED_CAST")
                entries = result as List<Pair<TWXContentItem, String?>>
                // The whole list changes at once, so every row is redrawn.
                notifyDataSetChanged()
            }
        })
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TOCViewHolder {
        val textView = TextView(context)
        val padding = TWXPixelKit.scaledPixel(16f, context)
        textView.setPadding(padding, padding, padding, padding)
        // The text size is in sp, so it follows the user's font scale setting.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f)
        textView.layoutParams = RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT)
        return TOCViewHolder(textView)
    }

    override fun onBindViewHolder(holder: TOCViewHolder, position: Int) {
        val (item, title) = entries[position]
        holder.textView.text = title
        // The listener is set on each bind, so a recycled view always reports the item it
        // currently shows.
        holder.textView.setOnClickListener { listener.menuItemSelected(item) }
    }

    override fun getItemCount() = entries.size
}
