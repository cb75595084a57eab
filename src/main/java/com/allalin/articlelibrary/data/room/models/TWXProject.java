/*
 * Room entity for one project row whose public fields map to columns, named by @ColumnInfo or else
 * by the field itself, plus two @Ignore fields that live only in memory. Helper methods derive
 * state from these fields: the entitlement checks treat null and empty strings alike, and the
 * advanced filter log is mirrored into a per-project file in the cache folder whose path depends
 * on id. Parceling goes through TWXParcelCreator as one JSON string, so there is no hand-written
 * field order to keep in step between writeToParcel and CREATOR.
 */
package com.allalin.articlelibrary.data.room.models;

import android.app.Activity;
import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.Ignore;
import androidx.room.PrimaryKey;

import com.allalin.articlelibrary.kits.TWXFileKit;

import java.io.IOException;
import java.util.Date;

/**
 * A publication project (table projects). Java, since callers read its members both as fields and
 * through getters.
 */
@Entity(tableName = "projects")
public class TWXProject implements Parcelable {
    /**
     * Primary key; it is also part of the advanced filter log file name, so each project id gets
     * its own log file.
     */
    @PrimaryKey @NonNull public String id;
    @ColumnInfo(name = "title_font_id") public String titleFontId;
    @ColumnInfo(name = "is_favourite") public boolean isFavourite;
    /**
     * Date has no SQLite column type, so Room stores this field and nextFullReload through a type
     * converter.
     */
    @ColumnInfo(name = "last_visit") public Date lastVisit;
    public String qrCodeUri;
    public String name;
    public String mode;
    @ColumnInfo(name = "json_etag") public String jsonEtag;
    @ColumnInfo(name = "resource_etag") public String resourceEtag;
    public String title;
    @ColumnInfo(name = "subscription_type") public String subscriptionType;
    public String summary;
    @ColumnInfo(name = "logo_url") public String logoUrl;
    @ColumnInfo(name = "nav_bar_foreground_color") public String navBarForegroundColor;
    @ColumnInfo(name = "nav_bar_background_color") public String navBarBackgroundColor;
    @ColumnInfo(name = "nav_bar_tint_color") public String navBarTintColor;
    @ColumnInfo(name = "app_tint_color") public String appTintColor;
    @ColumnInfo(name = "support_email") public String supportEmail;
    @ColumnInfo(name = "prompt_for_app_store_rating") public boolean promptForAppStoreRating;
    @ColumnInfo(name = "allow_social_sharing") public boolean allowSocialSharing;
    @ColumnInfo(name = "google_analytics_key") public String googleAnalyticsKey;
    @ColumnInfo(name = "next_full_reload") public Date nextFullReload;
    @ColumnInfo(name = "supported_orientations") public String supportedOrientations;
    @ColumnInfo(name = "entitlements_url") public String entitlementsUrl;
    @ColumnInfo(name = "entitlements_url_style") public String entitlementsUrlStyle;
    @ColumnInfo(name = "entitlements_auto_logout") public boolean entitlementsAutoLogout;
    @ColumnInfo(name = "entitlements_login_title") public String entitlementsLoginTitle;
    @ColumnInfo(name = "entitlements_logout_title") public String entitlementsLogoutTitle;
    @ColumnInfo(name = "entitlement_token") public String entitlementToken;
    @ColumnInfo(name = "title_font_size") public float titleFontSize;
    @ColumnInfo(name = "offline_mode") public boolean offlineMode;
    @ColumnInfo(name = "privacy_policy_button_title") public String privacyPolicyButtonTitle;
    @ColumnInfo(name = "privacy_policy_url") public String privacyPolicyUrl;
    @ColumnInfo(name = "keep_all_data_offline") public boolean keepAllDataOffline;
    @ColumnInfo(name = "entitlements_login_description") public String entitlementsLoginDescription;
    @ColumnInfo(name = "entitlements_logout_description") public String entitlementsLogoutDescription;
    @ColumnInfo(name = "search_cell_style_id") public String searchCellStyleId;
    @ColumnInfo(name = "search_collection_style_id") public String searchCollectionStyleId;
    @ColumnInfo(name = "use_hamburger_menu") public boolean useHamburgerMenu;
    @ColumnInfo(name = "hamburger_menu_width") public float hamburgerMenuWidth;
    @ColumnInfo(name = "hamburger_menu_height") public float hamburgerMenuHeight;
    public String owner;
    /**
     * defaultValue sets the SQL default in the table schema, used when a row is inserted without
     * this column; it does not change the field's initial null.
     */
    @ColumnInfo(name = "downloads_cell_style_id", defaultValue = "NULL") public String downloadsCellStyleId;
    @ColumnInfo(name = "downloads_collection_style_id", defaultValue = "NULL") public String downloadsCollectionStyleId;
    /**
     * Boxed Integer, so a loaded row can still carry null here despite the column default of 0,
     * and unboxing that null throws NullPointerException.
     */
    @ColumnInfo(name = "show_unpublished", defaultValue = "0") public Integer showUnpublished;
    @ColumnInfo(name = "library_cell_style_id") public String libraryCellStyleId;
    @ColumnInfo(name = "library_collection_style_id") public String libraryCollectionStyleId;
    /**
     * Boxed Boolean, so callers face three states: null, true and false.
     */
    @ColumnInfo(name = "blur_when_in_background") public Boolean blurWhenInBackground;
    // The link the app was last opened with; kept for this run only.
    @Ignore public String lastRecievedUri;
    // The server's log of how its advanced filters were applied to this project.
    @Ignore public String advancedFilterLog;

    /**
     * Only some fields have getters; the rest are read directly as public fields.
     */
    public String getTitleFontId() {
        return titleFontId;
    }

    public float getTitleFontSize() {
        return titleFontSize;
    }

    public String getNavBarForegroundColor() {
        return navBarForegroundColor;
    }

    public String getNavBarBackgroundColor() {
        return navBarBackgroundColor;
    }

    public String getNavBarTintColor() {
        return navBarTintColor;
    }

    public String getSupportedOrientations() {
        return supportedOrientations;
    }

    public String getEntitlementToken() {
        return entitlementToken;
    }

    /**
     * The only setter; it changes the object in memory and writes nothing to the database itself.
     */
    public void setEntitlementToken(String entitlementToken) {
        this.entitlementToken = entitlementToken;
    }

    /**
     * TextUtils.isEmpty is true for both null and "", so either means no entitlements;
     * hasEntitlementToken applies the same rule to the token.
     */
    public boolean supportsEntitlements() {
        return !TextUtils.isEmpty(entitlementsUrl);
    }

    public boolean hasEntitlementToken() {
        return !TextUtils.isEmpty(entitlementToken);
    }

    /**
     * Joins the cache folder from TWXFileKit with the id, so id p1 gives
     * <cache>/advanced-filter-p1.log.
     */
    public String getAdvancedFilterLogPath(Context context) {
        return TWXFileKit.INSTANCE.cachePath(context) + "/advanced-filter-" + id + ".log";
    }

    /**
     * True while a log written by an earlier saveAdvancedFilterLog call is still on disk.
     */
    public boolean hasAdvancedFilterLog(Context context) {
        return TWXFileKit.INSTANCE.fileExists(getAdvancedFilterLogPath(context));
    }

    // Keeps the log the last application call sent; a call without one removes the old log.
    public void saveAdvancedFilterLog(Activity activity) throws IOException {
        // The Activity serves only as the Context for the path; null and "" both take the delete
        // branch.
        String path = getAdvancedFilterLogPath(activity);
        if (TextUtils.isEmpty(advancedFilterLog)) {
            TWXFileKit.INSTANCE.deleteItem(path);
        } else {
            // getBytes uses the platform default charset, UTF-8 on Android; IOException from the
            // write goes to the caller.
            TWXFileKit.INSTANCE.writeBytesToFile(path, advancedFilterLog.getBytes());
        }
    }

    @Override
    public int describeContents() {
        // 0 means the parcel carries no file descriptors; writeToParcel puts only one string in
        // it.
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        // Gson writes every non-transient field, @Ignore ones included, so lastRecievedUri and
        // advancedFilterLog survive parceling even though Room never stores them.
        TWXParcelCreator.write(this, dest);
    }

    /**
     * Android looks up the creator through this static field named CREATOR; it rebuilds a
     * TWXProject from the JSON with Gson.
     */
    public static final Creator<TWXProject> CREATOR = new TWXParcelCreator<>(TWXProject.class);
}
