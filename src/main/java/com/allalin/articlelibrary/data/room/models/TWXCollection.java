/*
 * Room entity and Parcelable for one collection row. Room builds instances through the all-column
 * constructor, whose parameters match the fields by name. The same fields are written to and read
 * from a Parcel through TWXParcelCreator. isPurchased combines the row's free flag with the
 * purchase record kept in TWXPreferences.
 */
package com.allalin.articlelibrary.data.room.models;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.allalin.articlelibrary.data.userSettings.TWXPreferences;

/** A collection of content items (table collections). */
@Entity(tableName = "collections")
public class TWXCollection implements Parcelable {
    /**
     * The sole primary key, so an insert with an existing id replaces that row, since the DAO uses
     * REPLACE.
     */
    @PrimaryKey @NonNull public String id;
    @ColumnInfo(name = "paid_collection_id") public String paidCollectionId;
    @ColumnInfo(name = "preview_collection_id") public String previewCollectionId;
    @ColumnInfo(name = "collection_style_id") public String collectionStyleId;
    @ColumnInfo(name = "project_id") public String projectId;
    public String name;
    public String title;
    /**
     * A Boolean, unlike the other flags, so it can be null; isPurchased counts null as not free.
     */
    @ColumnInfo(name = "is_free") public Boolean isFree;
    @ColumnInfo(name = "is_most_recent") public boolean isMostRecent;
    /**
     * The DAO's getRoot returns one row of the project that has this set.
     */
    @ColumnInfo(name = "is_root") public boolean isRoot;
    @ColumnInfo(name = "requires_entitlements") public boolean requiresEntitlements;
    @ColumnInfo(name = "product_identifier") public String productIdentifier;
    @ColumnInfo(name = "sort_mode") public String sortMode;
    @ColumnInfo(name = "open_collection_as") public String openCollectionAs;
    @ColumnInfo(name = "previous_open_collection_as") public String previousOpenCollectionAs;
    /**
     * getByProjectId orders a project's collections by this value, lowest first.
     */
    @ColumnInfo(name = "sort_order") public long sortOrder;
    @ColumnInfo(name = "purchase_title") public String purchaseTitle;
    @ColumnInfo(name = "purchase_info") public String purchaseInfo;
    @ColumnInfo(name = "is_offline") public boolean isOffline;
    @ColumnInfo(name = "is_atomic", defaultValue = "0") public boolean isAtomic;
    /**
     * Boxed Integers, so unlike the primitive columns they may hold null.
     */
    @ColumnInfo(name = "published_on", defaultValue = "0") public Integer publishedOn;
    @ColumnInfo(name = "created_on", defaultValue = "0") public Integer createdOn;
    /**
     * The 22 to 23 migration adds this column to existing databases, where old rows get 0, read as
     * false.
     */
    @ColumnInfo(name = "is_hamburger_menu", defaultValue = "0") public boolean isHamburgerMenu;

    public TWXCollection(@NonNull String id, String paidCollectionId, String previewCollectionId, String collectionStyleId,
                         String projectId, String name, String title, Boolean isFree, boolean isMostRecent, boolean isRoot,
                         boolean requiresEntitlements, String productIdentifier, String sortMode, String openCollectionAs,
                         String previousOpenCollectionAs, long sortOrder, String purchaseTitle, String purchaseInfo,
                         boolean isOffline, boolean isAtomic, Integer publishedOn, Integer createdOn, boolean isHamburgerMenu) {
        this.id = id;
        this.paidCollectionId = paidCollectionId;
        this.previewCollectionId = previewCollectionId;
        this.collectionStyleId = collectionStyleId;
        this.projectId = projectId;
        this.name = name;
        this.title = title;
        this.isFree = isFree;
        this.isMostRecent = isMostRecent;
        this.isRoot = isRoot;
        this.requiresEntitlements = requiresEntitlements;
        this.productIdentifier = productIdentifier;
        this.sortMode = sortMode;
        this.openCollectionAs = openCollectionAs;
        this.previousOpenCollectionAs = previousOpenCollectionAs;
        this.sortOrder = sortOrder;
        this.purchaseTitle = purchaseTitle;
        this.purchaseInfo = purchaseInfo;
        this.isOffline = isOffline;
        this.isAtomic = isAtomic;
        this.publishedOn = publishedOn;
        this.createdOn = createdOn;
        this.isHamburgerMenu = isHamburgerMenu;
    }

    // Free collections are open to all; paid ones once their product was bought on this device.
    public boolean isPurchased(Context context) {
        // With isFree null and a productIdentifier not recorded as bought, the result is false;
        // with isFree true it is true without consulting the preferences.
        return Boolean.TRUE.equals(isFree) || TWXPreferences.INSTANCE.isPurchased(productIdentifier, context);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        TWXParcelCreator.write(this, dest);
    }

    /**
     * Android looks up this static field by name to rebuild the object from a Parcel; it pairs
     * with writeToParcel, and both use TWXParcelCreator.
     */
    public static final Creator<TWXCollection> CREATOR = new TWXParcelCreator<>(TWXCollection.class);
}
