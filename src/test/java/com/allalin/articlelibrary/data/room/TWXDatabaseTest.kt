/*
 * Tests the Room layer under Robolectric: entities read back through the DAOs, the browse query's
 * joins, the background-task helper with its result and error paths, purchase state kept in
 * preferences, and the upgrade of a version 12 file to the current schema. Entities are built from
 * JSON with Gson, so the keys in the literals are property names, while the SQL uses column names.
 * Queries run through inBackground because Room refuses them on the main thread. waitFor
 * alternates sleeps with main looper drains until a callback from the helper has landed.
 */
package com.allalin.articlelibrary.data.room

import android.content.Context
import android.content.ContextWrapper
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import com.allalin.articlelibrary.data.room.models.TWXCollection
import com.allalin.articlelibrary.data.room.models.TWXContentItem
import com.allalin.articlelibrary.data.room.models.TWXItemStyle
import com.allalin.articlelibrary.data.room.models.TWXProject
import com.allalin.articlelibrary.data.userSettings.TWXPreferences
import com.google.gson.Gson
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.Callable
import java.util.concurrent.Executors

@RunWith(RobolectricTestRunner::class)
class TWXDatabaseTest {

    /**
     * A getter, so each use fetches the application of the test that is running.
     */
    private val context: Context get() = RuntimeEnvironment.getApplication()
    private val gson = Gson()

    // Lets the helper's background task run, then its result on the main thread.
    private fun waitFor(done: () -> Boolean) = repeat(500) {
        // With 500 rounds of 20 ms, the wait lasts about 10 seconds at most. Once done is true,
        // the remaining rounds do nothing. A timeout fails nothing here; the assertion that
        // follows the wait fails instead.
        if (!done()) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    // Room refuses queries on the main thread, as the screens never make them there.
    private fun <T> inBackground(task: () -> T): T = Executors.newSingleThreadExecutor().submit(Callable(task)).get()

    @Test
    fun screensReadWhatTheyStoreAndBrowseJoinsStyleAndTargetCollection() {
        val db = TWXDatabaseHelper.getDatabase(context)!!
        val items = inBackground {
            // The project is inserted first, because content items reference their project through
            // a foreign key.
            db.projectsDao().insert(gson.fromJson("""{"id":"p1","title":"Magazine"}""", TWXProject::class.java))
            db.collectionsDao().insert(gson.fromJson("""{"id":"c1","projectId":"p1","isRoot":true,"isFree":false,"productIdentifier":"sku.c1"}""", TWXCollection::class.java))
            db.collectionsDao().insert(gson.fromJson("""{"id":"c2","projectId":"p1","title":"Issue 2"}""", TWXCollection::class.java))
            db.itemStyleDao().insert(gson.fromJson("""{"id":"s1","projectId":"p1","textLayers":[{"textLines":[{"text":"Hello"}]}]}""", TWXItemStyle::class.java))
            // The insert order differs from sortOrder, and i3 is hidden from browse, so the browse
            // result checks both filtering and ordering.
            for ((id, order, browse) in listOf(Triple("i2", 2, true), Triple("i1", 1, true), Triple("i3", 0, false))) {
                db.itemDao().insert(gson.fromJson("""{"id":"$id","projectId":"p1","collectionId":"c1","cellStyleId":"s1","targetCollectionId":"c2",
                    "sortOrder":$order,"showInBrowse":$browse,"contentSize":100,"textLibrary":{"title":"T"}}""", TWXContentItem::class.java))
            }
            assertEquals("c1", db.collectionsDao().getRoot("p1")!!.id)
            // Three items of contentSize 100 make 300, so the size counts every item of c1,
            // including i3, which browse hides.
            assertEquals(300L, db.collectionsDao().getCollectionSize("p1", "c1"))
            // Returned out of the block so that the joined rows are checked on the test thread.
            db.browseDao().getItems("c1")
        }
        // i3 drops out because showInBrowse is false, and i1 comes before i2 because its sortOrder
        // of 1 is lower than 2.
        assertEquals(listOf("i1", "i2"), items.map { it.item!!.id })
        assertEquals("Hello", items[0].itemStyle!![0].textLayers!![0].textLines!![0].text)
        // collections is joined through targetCollectionId c2, just as itemStyle is joined through
        // cellStyleId s1.
        assertEquals("Issue 2", items[0].collections!![0].title)
        // textLibrary is a map, and it comes back from the database with its key intact.
        assertEquals("T", items[0].item!!.textLibrary["title"])

        var title: Any? = null
        // executeQuery runs away from the main thread, and onResult is delivered on it, which is
        // why waitFor drains the looper.
        TWXDatabaseHelper.executeTask(context, object : RoomCallback<TWXCollection> {
            override fun executeQuery(database: TWXDatabase) = database.collectionsDao().getById("c2")
            override fun onResult(result: Any?) {
                title = (result as TWXCollection).title
            }
        })
        waitFor { title != null }
        assertEquals("Issue 2", title)

        // A paid collection opens only once its product was bought.
        val paid = inBackground { db.collectionsDao().getById("c1")!! }
        assertFalse(paid.isPurchased(context))
        // The purchase is recorded only in preferences, and the same collection object now reports
        // it as bought.
        TWXPreferences.registerPurchase("sku.c1", context)
        assertTrue(paid.isPurchased(context))
    }

    @Test
    fun aFailedTaskIsReportedToItsScreen() {
        var error: Exception? = null
        // The helper reports a failed query to the context it was given when that context
        // implements RoomExceptionListener, so the application context is wrapped in one here.
        val screen = object : ContextWrapper(context), RoomExceptionListener {
            override fun onDatabaseError(e: Exception?) {
                error = e
            }
        }
        TWXDatabaseHelper.executeTask(screen, object : RoomCallback<Any> {
            override fun executeQuery(database: TWXDatabase): Any? = database.itemDao().insert(gson.fromJson("""{"id":"i1","projectId":"none"}""", TWXContentItem::class.java))
            override fun onResult(result: Any?) {}
        })
        waitFor { error != null }
        // content_items.project_id must name a stored project
        assertTrue(error!!.message!!.contains("FOREIGN KEY"))
    }

    @Test
    fun aVersion12DatabaseIsUpgradedToTheCurrentSchema() {
        // Written with plain SQLite at the path the helper opens, before any Room access, so Room
        // finds an existing file when it first opens it.
        SQLiteDatabase.openOrCreateDatabase(TWXDatabaseHelper.getDatabasePath(context), null).use { old ->
            V12_SCHEMA.split(";").forEach { old.execSQL(it) }
            // Values are given for the NOT NULL columns; every other column of the old row stays
            // null.
            old.execSQL("INSERT INTO projects (id, is_favourite, prompt_for_app_store_rating, allow_social_sharing, entitlements_auto_logout, title_font_size, offline_mode, allow_collection_download, keep_all_data_offline, use_hamburger_menu, hamburger_menu_width, hamburger_menu_height) VALUES ('p1', 0, 0, 0, 0, 12, 0, 1, 0, 0, 0, 0)")
            old.execSQL("INSERT INTO collections (id, project_id, is_most_recent, is_root, requires_entitlements, sort_order, is_offline) VALUES ('c1', 'p1', 0, 1, 0, 0, 1)")
            old.execSQL("INSERT INTO content_items (id, project_id, collection_id, title, author, is_free, is_most_recent, content_size, content_version, show_in_toc, show_in_browse, show_in_detail, has_content, disk_usage, sort_order) VALUES ('i1', 'p1', 'c1', 'Old', 'Someone', 1, 0, 5, 1, 1, 1, 1, 0, 0, 0)")
            // The stored version is what makes Room treat the file as version 12 and run each
            // migration from there.
            old.version = 12
        }

        // Room runs the migrations and rejects the file if its schema differs from the entities.
        val db = TWXDatabaseHelper.getDatabase(context)!!
        val item = inBackground { db.itemDao().getById("i1")!! }
        assertEquals("Old", item.title)
        // The old row had no published_on value, yet after the upgrade the item reads 0.
        assertEquals(0, item.publishedOn)
        assertTrue(inBackground { db.collectionsDao().getById("c1")!! }.isOffline)
        // Version 12 has no column behind downloadsCellStyleId, so the column is added by a
        // migration and the old row reads null.
        assertNull(inBackground { db.projectsDao().getProjectById("p1")!! }.downloadsCellStyleId)
        // The file now carries the version Room was built for, which shows that the chain of
        // migrations ran to its end.
        assertEquals(23, inBackground { db.openHelper.readableDatabase.version })
    }

    private companion object {
        // The schema of version 12, as the migrations from 12 on find it.
        const val V12_SCHEMA = "CREATE TABLE projects (id TEXT NOT NULL PRIMARY KEY, title_font_id TEXT, is_favourite INTEGER NOT NULL, last_visit INTEGER, qrCodeUri TEXT, " +
            "name TEXT, mode TEXT, json_etag TEXT, resource_etag TEXT, title TEXT, subscription_type TEXT, summary TEXT, logo_url TEXT, nav_bar_foreground_color TEXT, " +
            "nav_bar_background_color TEXT, nav_bar_tint_color TEXT, app_tint_color TEXT, support_email TEXT, prompt_for_app_store_rating INTEGER NOT NULL, " +
            "allow_social_sharing INTEGER NOT NULL, google_analytics_key TEXT, next_full_reload INTEGER, supported_orientations TEXT, entitlements_url TEXT, " +
            "entitlements_url_style TEXT, entitlements_auto_logout INTEGER NOT NULL, entitlements_login_title TEXT, entitlements_logout_title TEXT, entitlement_token TEXT, " +
            "title_font_size REAL NOT NULL, offline_mode INTEGER NOT NULL, allow_collection_download INTEGER NOT NULL, privacy_policy_button_title TEXT, " +
            "privacy_policy_url TEXT, keep_all_data_offline INTEGER NOT NULL, entitlements_login_description TEXT, entitlements_logout_description TEXT, " +
            "search_cell_style_id TEXT, search_collection_style_id TEXT, use_hamburger_menu INTEGER NOT NULL, hamburger_menu_width REAL NOT NULL, " +
            "hamburger_menu_height REAL NOT NULL, owner TEXT);" +
            "CREATE TABLE collections (id TEXT NOT NULL PRIMARY KEY, paid_collection_id TEXT, preview_collection_id TEXT, collection_style_id TEXT, project_id TEXT, " +
            "name TEXT, title TEXT, is_free INTEGER, is_most_recent INTEGER NOT NULL, is_root INTEGER NOT NULL, requires_entitlements INTEGER NOT NULL, " +
            "product_identifier TEXT, sort_mode TEXT, open_collection_as TEXT, previous_open_collection_as TEXT, sort_order INTEGER NOT NULL, purchase_title TEXT, " +
            "purchase_info TEXT, is_offline INTEGER NOT NULL);" +
            "CREATE TABLE content_items (id TEXT NOT NULL PRIMARY KEY, project_id TEXT, collection_id TEXT, cell_style_id TEXT, target_content_item_id TEXT, " +
            "target_collection_id TEXT, name TEXT, title TEXT, article_url TEXT, sharing_text TEXT, is_free INTEGER NOT NULL, is_most_recent INTEGER NOT NULL, " +
            "product_identifier TEXT, content_size INTEGER NOT NULL, content_version INTEGER NOT NULL, last_visit INTEGER, show_in_toc INTEGER NOT NULL, " +
            "show_in_browse INTEGER NOT NULL, show_in_detail INTEGER NOT NULL, has_content INTEGER NOT NULL, content_data TEXT, content_url_string TEXT, " +
            "content_type TEXT, content_template TEXT, text_library TEXT, image_library TEXT, disk_usage INTEGER NOT NULL, sort_order INTEGER NOT NULL, " +
            "purchase_title TEXT, purchase_info TEXT, author TEXT, category TEXT, tagline TEXT, cover_image_url TEXT, toc_image_url TEXT, created_on INTEGER, " +
            "published_on INTEGER, title_text TEXT, subtitle_text TEXT, toc_title_text TEXT, toc_subtitle_text TEXT, cover_image_url_offine TEXT, " +
            "search_title_text TEXT, search_subitle_text TEXT, status TEXT);" +
            "CREATE INDEX collection_item ON content_items(collection_id);" +
            "CREATE TABLE cell_styles (id TEXT NOT NULL PRIMARY KEY);" +
            "CREATE TABLE collection_styles (id TEXT NOT NULL PRIMARY KEY, project_id TEXT, background_color TEXT, text_color TEXT, scroll_direction TEXT, " +
            "padding_top REAL NOT NULL, padding_bottom REAL NOT NULL, padding_left REAL NOT NULL, padding_right REAL NOT NULL, spacing_horizontal REAL NOT NULL, " +
            "spacing_vertical REAL NOT NULL, number_of_columns INTEGER NOT NULL, show_scrollbars INTEGER NOT NULL, allow_swiping_in_detail_view INTEGER NOT NULL);" +
            "CREATE TABLE fonts (id TEXT NOT NULL PRIMARY KEY, project_id TEXT);" +
            "CREATE TABLE durations (id TEXT NOT NULL PRIMARY KEY, project_id TEXT, product_identifier TEXT, title TEXT, summary TEXT);" +
            "CREATE TABLE analytics_views (id INTEGER PRIMARY KEY);" +
            "CREATE TABLE analytics_sessions (id INTEGER PRIMARY KEY)"
    }
}
