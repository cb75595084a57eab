/*
 * Static-only settings class with a private constructor: fixed values come from BuildConfig or
 * constants, device values are read from the Context on each call, and a few static fields hold
 * state for the running process. Those fields start again at their initializers whenever the
 * process starts, so setAppType, setAppIdentifier, setShowUnpublishedArticles and setCountryCode
 * must run before the matching getters return anything but the defaults.
 */
package com.allalin.articlelibrary.data.userSettings;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.allalin.articlelibrary.R;
import com.ralvavan.afdptemplatenextgen.BuildConfig;

/**
 * The reader-wide settings: what the build sets, and what the launcher sets for this run (app type,
 * unpublished articles, country code). Java, since callers read isReviewerMode both as a field and as a method.
 */
public final class TWXReaderSettings {

    /**
     * Public and writable, yet setAppType keeps it in step with appType; writing it directly
     * leaves appType unchanged.
     */
    public static boolean isReviewerMode = false;
    private static String appType = "";
    private static String appIdentifier = null;
    private static int showUnpublishedArticles = 0;
    private static String countryCode = null;

    private TWXReaderSettings() {
    }

    public static void setAppType(String type) {
        appType = type;
        // Only the exact, case-sensitive string reviewer gives true; any other type, null
        // included, gives false, since equals on the literal accepts null.
        isReviewerMode = "reviewer".equals(type);
    }

    public static boolean isReviewerMode() {
        return isReviewerMode;
    }

    public static void setAppIdentifier(Context context) {
        appIdentifier = context.getPackageName();
    }

    /**
     * Reads the package name on each call and ignores the stored value; the no-argument overload
     * returns what setAppIdentifier stored, or null before it has run.
     */
    public static String appIdentifier(Context context) {
        return context.getPackageName();
    }

    public static String appIdentifier() {
        return appIdentifier;
    }

    public static String applicationId() {
        return BuildConfig.APPLICATION_ID;
    }

    public static String twixlVersion() {
        return BuildConfig.VERSION_NAME;
    }

    public static String twixlBuild() {
        return BuildConfig.GIT_SHA;
    }

    public static String environment() {
        return "production";
    }

    public static String appBuildType() {
        return "android-google-play";
    }

    public static boolean isViewerClassicApp() {
        return false;
    }

    public static boolean audioPlaysInBackground() {
        return false;
    }

    public static boolean skipKeepAllDataOffline() {
        return false;
    }

    public static String launchScreenTextStyle() {
        return "dark";
    }

    public static int navBarTintColor() {
        // Color.rgb makes an opaque color, here the int 0xFF007AFF.
        return Color.rgb(0, 122, 255);
    }

    public static int navBarForegroundColor() {
        return Color.BLACK;
    }

    public static int navBarBackgroundColor(Context context) {
        return ContextCompat.getColor(context, R.color.nav_bar_background);
    }

    public static void setShowUnpublishedArticles(int show) {
        showUnpublishedArticles = show;
    }

    /**
     * Returns the value last given to setShowUnpublishedArticles, 0 before any call.
     */
    public static int includeUnpublishedArticles() {
        return showUnpublishedArticles;
    }

    public static String getCountryCode() {
        return countryCode;
    }

    public static void setCountryCode(String code) {
        countryCode = code;
    }

    /** Bytes still free where the downloads are stored. */
    public static long maxFreeSpace(Context context) {
        // getUsableSpace counts the bytes this app may use on the volume holding the files folder,
        // and returns 0 if that path names no partition.
        return context.getFilesDir().getUsableSpace();
    }

    public static String appVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // A failed lookup yields "", so fullAppName then ends in a trailing space.
            return "";
        }
    }

    public static String appName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String fullAppName(Context context) {
        return appName(context) + " " + appVersion(context);
    }

    public static String androidApiVersion() {
        return Build.VERSION.RELEASE;
    }
}
