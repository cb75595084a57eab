/*
 * Room entity and Parcelable for one content item row, tied by foreign key to its project and
 * indexed by collection, project and cell style. Room builds it through the all-column
 * constructor. Three string maps hold text, image and preview-image URLs as JSON via
 * StringMapConverter. The methods derive state from the row, local storage and preferences:
 * localPath places the item's folder, isDownloaded and validationErrors test that folder, and
 * getImage picks a URL from an image map. equals compares whole serialized objects, while hashCode
 * uses only the id.
 */
package com.allalin.articlelibrary.data.room.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import com.allalin.articlelibrary.data.userSettings.TWXPreferences;
import com.allalin.articlelibrary.kits.TWXFileKit;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A content item of a collection (table content_items): an article, a PDF, a web viewer or a link.
 * Java, since callers read its members both as fields and through getters.
 */
@Entity(tableName = "content_items",
        foreignKeys = @ForeignKey(entity = TWXProject.class, parentColumns = "id", childColumns = "project_id"),
        indices = {@Index(name = "collection_item", value = "collection_id"),
                @Index(name = "project_item", value = "project_id"),
                @Index(name = "cell_style_item", value = "cell_style_id")})
public class TWXContentItem implements Parcelable {
    // The only primary key: REPLACE inserts with the same id overwrite the row, and hashCode
    // depends on it.
    @PrimaryKey @NonNull public String id;
    @ColumnInfo(name = "project_id") public String projectId;
    // Indexed, which serves the DAO's lookups of a collection's items.
    @ColumnInfo(name = "collection_id") public String collectionId;
    @ColumnInfo(name = "cell_style_id") public String cellStyleId;
    @ColumnInfo(name = "target_content_item_id") public String targetContentItemId;
    @ColumnInfo(name = "target_collection_id") public String targetCollectionId;
    public String name;
    public String title;
    @ColumnInfo(name = "article_url") public String articleUrl;
    @ColumnInfo(name = "sharing_text") public String sharingText;
    @ColumnInfo(name = "is_free") public boolean isFree;
    @ColumnInfo(name = "is_most_recent") public boolean isMostRecent;
    @ColumnInfo(name = "product_identifier") public String productIdentifier;
    // getCollectionSize sums this value per collection.
    @ColumnInfo(name = "content_size") public long contentSize;
    @ColumnInfo(name = "content_version") public long contentVersion;
    // DateTypeConverter stores this as milliseconds; null stays null.
    @ColumnInfo(name = "last_visit") public Date lastVisit;
    @ColumnInfo(name = "show_in_toc") public boolean showInToc;
    @ColumnInfo(name = "show_in_browse") public boolean showInBrowse;
    @ColumnInfo(name = "show_in_detail") public boolean showInDetail;
    @ColumnInfo(name = "has_content") public boolean hasContent;
    @ColumnInfo(name = "content_data") public String contentData;
    @ColumnInfo(name = "content_url_string") public String contentUrlString;
    @ColumnInfo(name = "content_type") public String contentType;
    @ColumnInfo(name = "content_template") public String contentTemplate;
    // Read from the database, these three maps are never null, since a NULL column becomes an
    // empty HashMap. The constructor accepts null, though, so hasImage and getImage check for it.
    @ColumnInfo(name = "text_library") public Map<String, String> textLibrary;
    @ColumnInfo(name = "image_library") public Map<String, String> imageLibrary;
    @ColumnInfo(name = "preview_image_library") public Map<String, String> previewImageLibrary;
    @ColumnInfo(name = "disk_usage") public long diskUsage;
    // Orders items within a collection in the DAO queries, lowest first.
    @ColumnInfo(name = "sort_order") public long sortOrder;
    @ColumnInfo(name = "purchase_title") public String purchaseTitle;
    @ColumnInfo(name = "purchase_info") public String purchaseInfo;
    // Boxed, so it may be null, unlike the primitive columns.
    @ColumnInfo(name = "published_on", defaultValue = "0") public Integer publishedOn;

    public TWXContentItem(@NonNull String id, String projectId, String collectionId, String cellStyleId,
                          String targetContentItemId, String targetCollectionId, String name, String title,
                          String articleUrl, String sharingText, boolean isFree, boolean isMostRecent,
                          String productIdentifier, long contentSize, long contentVersion, Date lastVisit,
                          boolean showInToc, boolean showInBrowse, boolean showInDetail, boolean hasContent,
                          String contentData, String contentUrlString, String contentType, String contentTemplate,
                          Map<String, String> textLibrary, Map<String, String> imageLibrary,
                          Map<String, String> previewImageLibrary, long diskUsage, long sortOrder,
                          String purchaseTitle, String purchaseInfo, Integer publishedOn) {
        this.id = id;
        this.projectId = projectId;
        this.collectionId = collectionId;
        this.cellStyleId = cellStyleId;
        this.targetContentItemId = targetContentItemId;
        this.targetCollectionId = targetCollectionId;
        this.name = name;
        this.title = title;
        this.articleUrl = articleUrl;
        this.sharingText = sharingText;
        this.isFree = isFree;
        this.isMostRecent = isMostRecent;
        this.productIdentifier = productIdentifier;
        this.contentSize = contentSize;
        this.contentVersion = contentVersion;
        this.lastVisit = lastVisit;
        this.showInToc = showInToc;
        this.showInBrowse = showInBrowse;
        this.showInDetail = showInDetail;
        this.hasContent = hasContent;
        this.contentData = contentData;
        this.contentUrlString = contentUrlString;
        this.contentType = contentType;
        this.contentTemplate = contentTemplate;
        this.textLibrary = textLibrary;
        this.imageLibrary = imageLibrary;
        this.previewImageLibrary = previewImageLibrary;
        this.diskUsage = diskUsage;
        this.sortOrder = sortOrder;
        this.purchaseTitle = purchaseTitle;
        this.purchaseInfo = purchaseInfo;
        this.publishedOn = publishedOn;
    }

    public String getArticleUrl() {
        return articleUrl;
    }

    // Placeholders only fill a cell; every other item opens something when clicked.
    public boolean isHighlightable() {
        // The literal comes first, so a null contentType counts as highlightable; only exactly
        // "placeholder" gives false.
        return !"placeholder".equals(contentType);
    }

    // Packaged items are downloaded and shown from local files rather than from their URL.
    public boolean isPackaged() {
        return hasContent;
    }

    public boolean isPurchased(Context context) {
        // Unlike in TWXCollection, isFree is primitive here, so there is no null case. A non-free
        // item depends only on the preference record for its productIdentifier.
        return isFree || TWXPreferences.INSTANCE.isPurchased(productIdentifier, context);
    }

    // The folder the item's downloaded content is unpacked to, inside its project's folder; a
    // preview's articles are written straight into the repository (TWXProjectActivity.loadPreviewProject).
    public String localPath(Context context) {
        String repository = TWXFileKit.INSTANCE.localPath(context);
        // With repository /r, projectId p and id i, the result is /r/p/i. When TWXPreferences
        // reports a preview publication, it is /r/i.
        return (TWXPreferences.INSTANCE.isTwixlPreviewPublication(context) ? repository : repository + "/" + projectId) + "/" + id;
    }

    public String localFolder(Context context) {
        // Same value as localPath.
        return localPath(context);
    }

    public String localFolderPath(String file, Context context) {
        // Joins with a slash, so index.html gives /r/p/i/index.html for the example in localPath.
        return localPath(context) + "/" + file;
    }

    // The plain path of the item's page; the web viewer adds the file scheme.
    public String localURL(Context context) {
        return localFolderPath("index.html", context);
    }

    public boolean isDownloaded(Context context) {
        // The result depends only on what TWXFileKit.hasFiles reports for the folder from
        // localPath.
        return TWXFileKit.INSTANCE.hasFiles(localPath(context));
    }

    // Why the item cannot be shown yet; empty when it can.
    public List<String> validationErrors(Context context) {
        List<String> errors = new ArrayList<>();
        // At most one error is produced. A packaged item fails only when its folder is not
        // downloaded, and an unpackaged item fails only when both contentUrlString and contentData
        // are null or empty. A packaged, downloaded item gives an empty list.
        if (isPackaged() && !isDownloaded(context)) {
            errors.add("The content of \"" + title + "\" has not been downloaded.");
        } else if (!isPackaged() && TextUtils.isEmpty(contentUrlString) && TextUtils.isEmpty(contentData)) {
            errors.add("\"" + title + "\" has no content URL.");
        }
        return errors;
    }

    public boolean hasImage(String key) {
        // Checks for the key in the main image library only, not the preview one; a key mapped to
        // null still counts.
        return imageLibrary != null && imageLibrary.containsKey(key);
    }

    /**
     * The URL of an image in the item's image library (the preview library for previews). Online,
     * the server is asked for the size that fits the view; offline, the URL Picasso cached is kept.
     */
    public String getImage(String key, boolean online, int width, int height, boolean preview) {
        Map<String, String> library = preview ? previewImageLibrary : imageLibrary;
        // A missing library or key yields null, which is returned as is, online or not.
        String url = library == null ? null : library.get(key);
        if (url == null || !online) {
            return url;
        }
        // The larger side is sent: width 300 and height 500 on a.jpg give a.jpg?size=500, and on
        // a.jpg?v=2 give a.jpg?v=2&size=500.
        return url + (url.contains("?") ? "&" : "?") + "size=" + Math.max(width, height);
    }

    public String getCoverImageUrl(boolean online, int width, int height) {
        // Always the main library's cover key, never the preview library.
        return getImage("cover", online, width, height, false);
    }

    @Override
    public boolean equals(Object o) {
        // Serializes both objects with Gson on every call, so any differing serialized field, not
        // just the id, makes two items unequal.
        return o instanceof TWXContentItem && GSON.toJson(this).equals(GSON.toJson(o));
    }

    @Override
    public int hashCode() {
        // Consistent with equals: equal JSON implies equal ids, so equal items hash alike.
        return id.hashCode();
    }

    // Shared by all instances for equals. Because it is static, Gson leaves it out of the JSON it
    // compares.
    private static final Gson GSON = new Gson();

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        TWXParcelCreator.write(this, dest);
    }

    // Pairs with writeToParcel: Android finds this static field by name to rebuild an item, and
    // both directions use TWXParcelCreator.
    public static final Creator<TWXContentItem> CREATOR = new TWXParcelCreator<>(TWXContentItem.class);
}
