/*
 * Applies the server's project-sync response to the Room database and records the HTTP code in the
 * shared ApplicationCallsState. For a fresh 200 body, the project row is upserted, keeping its
 * local showUnpublished flag. Durations, fonts, collection styles and item styles for the project
 * are wiped and reinserted. Collections and items are merged with the stored rows: matching rows
 * keep their local fields, rows missing from the response are deleted and the rest are inserted. A
 * not-modified response only records the network code and refreshes the country code from the
 * scripting data.
 */
package com.allalin.articlelibrary.data.retrofit.calls

import android.app.Activity
import com.allalin.articlelibrary.data.room.TWXDatabase
import com.allalin.articlelibrary.data.room.converter.DateTypeConverter
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.relation.TWXProjectWithRelations
import com.allalin.articlelibrary.data.userSettings.TWXReaderSettings
import com.allalin.articlelibrary.kits.TWXGsonKit
import org.json.JSONObject
import retrofit2.Response

/**
 * Does its work in run(); state is the only place the outcome is reported, through its code field.
 */
class ExecuteQueryRunnable(
    private val response: Response<TWXProjectWithRelations>,
    private val state: ApplicationCallsState,
    private val database: TWXDatabase,
    private val activity: Activity,
    private val projectId: String,
) : Runnable {

    override fun run() {

        if (response.isSuccessful) {
            // Takes the full-update path in reviewer mode, when OkHttp produced no network
            // response (served from cache), or when the network code is anything but 304; a
            // revalidated 304 goes to the else branch.
            if (TWXReaderSettings.isReviewerMode() || response.raw().networkResponse() == null || response.raw().networkResponse()!!.code() != 304) {
                // Outside reviewer mode, a successful code other than 200 (e.g. 204) or an empty
                // body changes nothing, not even state.code.
                if (response.code() == 200 && response.body() != null || TWXReaderSettings.isReviewerMode()) {
                    state.code = response.code()
                    response.body()!!.let { body ->
                        if (body.project != null) {
                            val projectsDao = database.projectsDao()
                            // The stored row is read before the insert so its showUnpublished
                            // value carries over and setProjectValues receives the previous row.
                            val existing = projectsDao.getProjectById(body.project!!.id)
                            existing?.let {
                                body.project!!.showUnpublished = existing.showUnpublished
                            }
                            // The entitlements token is passed when present; otherwise
                            // setProjectValues gets null.
                            if (body.entitlements != null) {
                                projectsDao.insert(
                                    ApplicationCalls.setProjectValues(
                                        existing,
                                        body.project!!,
                                        body.entitlements!!.token
                                    )
                                )
                            } else {
                                projectsDao.insert(ApplicationCalls.setProjectValues(existing, body.project!!, null))
                            }
                            body.project!!.saveAdvancedFilterLog(activity)
                        }

                        val durationDao = database.durationDao()
                        // Delete-then-insert replaces the project's durations; a null list leaves
                        // the project with none stored.
                        durationDao.deleteAllByProjectId(projectId)
                        body.durations?.forEach { d ->
                            durationDao.insert(d)
                        }

                        val fontDao = database.fontsDao()
                        fontDao.deleteAllByProjectId(projectId)
                        body.fonts?.forEach { f ->
                            f.projectId = projectId
                            fontDao.insert(f)
                        }

                        val collectionStyleDao = database.collectionStyleDao()
                        collectionStyleDao.deleteAllByProjectId(projectId)
                        body.collectionStyles?.forEach { cs ->
                            collectionStyleDao.insert(cs)
                        }

                        // Unlike the tables above, a null collections list leaves the stored
                        // collections untouched.
                        if (body.collections != null) {
                            val collectionsDao = database.collectionsDao()

                            // Keep the offline state of stored collections that are still present, delete the others
                            collectionsDao.getCursorAllByProjectId(projectId).use { cursor ->

                                if (cursor!!.count > 0) {

                                    // The cursor starts before the first row; the count check
                                    // guarantees the do-while has at least one row to read.
                                    cursor.moveToFirst()

                                    do {

                                        // getColumnIndex returns -1 when the column is absent, so
                                        // such rows are skipped without throwing.
                                        if (cursor.getColumnIndex("id") >= 0) {

                                            val collection =
                                                getCollection(body.collections!!, cursor.getString(cursor.getColumnIndexOrThrow("id")))

                                            if (collection != null) {
                                                // is_offline is stored as an integer, with 1 meaning
                                                // true.
                                                collection.isOffline = cursor.getInt(cursor.getColumnIndexOrThrow("is_offline")) == 1
                                                // After saving, the matched collection is removed
                                                // from the response list so the loop at the end
                                                // inserts only collections not yet stored.
                                                collectionsDao.insert(collection)
                                                (body.collections as ArrayList<TWXCollection>).remove(collection)
                                            } else {
                                                // Stored collections absent from the response are
                                                // deleted. Example: stored A (offline) and B,
                                                // response A and C: A is saved with isOffline true,
                                                // B is deleted, C is inserted later.
                                                collectionsDao.delete(cursor.getString(cursor.getColumnIndexOrThrow("id")))
                                            }
                                        }
                                    } while (cursor.moveToNext())
                                }
                            }

                            // Only collections with no stored row remain here, and they are
                            // inserted with the offline state from the response.
                            body.collections!!.forEach { c ->
                                collectionsDao.insert(c)
                            }
                        }

                        val itemStyleDao = database.itemStyleDao()
                        itemStyleDao.deleteAllByProjectId(projectId)

                        // As with fonts, each style is given the project id so the delete above
                        // clears it on the next sync.
                        body.itemStyles?.forEach { style ->
                            style.projectId = projectId
                            itemStyleDao.insert(style)
                        }

                        if (body.items != null) {
                            val itemDao = database.itemDao()

                            // Keep the last visit and content url of stored items that are still present, delete the others
                            itemDao.getCursorAllByProjectId(projectId).use { cursor ->
                                if (cursor!!.count > 0) {
                                    cursor.moveToFirst()
                                    do {
                                        val existing =
                                            getItem(body.items!!, cursor.getString(cursor.getColumnIndexOrThrow("id")))

                                        if (existing != null) {
                                            // last_visit is read as a long and converted back to a
                                            // date with the same converter Room uses for that
                                            // column.
                                            existing.lastVisit = DateTypeConverter.toDate(
                                                cursor.getLong(cursor.getColumnIndexOrThrow("last_visit"))
                                            )
                                            existing.contentUrlString = cursor.getString(cursor.getColumnIndexOrThrow("content_url_string"))
                                            itemDao.insert(existing)
                                            (body.items as ArrayList<TWXContentItem>).remove(existing)
                                        } else {
                                            // Stored items missing from the response are deleted.
                                            itemDao.delete(cursor.getString(cursor.getColumnIndexOrThrow("id")))
                                        }
                                    } while (cursor.moveToNext())
                                }
                            }
                            // Only items new to the database remain, so they are stored exactly as
                            // the server sent them.
                            body.items!!.forEach { i ->
                                itemDao.insert(i)
                            }
                        }

                        body.scripting?.let {
                            setCountryCode(it)
                        }
                    }
                }
            } else {
                // Not modified: only the country code is refreshed
                state.code = response.raw().networkResponse()!!.code()
                // A 304 may carry no body, so a missing body or missing scripting data simply
                // leaves the country code unchanged.
                response.body()?.scripting?.let {
                    setCountryCode(it)
                }
            }
        }
    }

    private fun setCountryCode(jsonTree: HashMap<String, HashMap<*, *>>) {
        // Each top-level value is serialized by Gson and reparsed as an org.json object; every
        // entry with a CountryCode key sets the setting, so the last one in iteration order wins.
        val root = TWXGsonKit.gson.toJsonTree(jsonTree).asJsonObject
        root.entrySet().forEach { entry ->
            val json = convertStringToJson(TWXGsonKit.gson.toJson(entry.value))
            if (json.has("CountryCode")) {
                // The value is stored as its toString text; a number, for example, becomes its
                // decimal text.
                TWXReaderSettings.setCountryCode(json.get("CountryCode").toString())
            }
        }
    }

    /**
     * Linear search that returns the first item with a matching id, or null when none matches.
     */
    private fun getItem(items: List<TWXContentItem>, id: String): TWXContentItem? {
        items.forEach {
            if (it.id == id) {
                return it
            }
        }
        return null
    }

    /**
     * Same first-match linear search as getItem, over collections.
     */
    private fun getCollection(collections: List<TWXCollection>, id: String): TWXCollection? {
        collections.forEach {
            if (it.id == id) {
                return it
            }
        }
        return null
    }

    /**
     * JSONObject throws JSONException when the text is not a JSON object.
     */
    private fun convertStringToJson(json: String): JSONObject {
        return JSONObject(json)
    }
}
