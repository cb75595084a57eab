package com.allalin.articlelibrary.kits;

import com.ralvavan.afdptemplatenextgen.BuildConfig;

/** Debug and developer flags of this build. Java, since callers read isDebugMode both as a field and as a method. */
public final class TWXDebugKit {

    public static final boolean isDebugMode = BuildConfig.DEBUG;
    /**
     * True only for the build type named "debug", whatever BuildConfig.DEBUG says.
     */
    public static final boolean isDeveloperMode = "debug".equals(BuildConfig.BUILD_TYPE);

    private TWXDebugKit() {
    }

    public static boolean isDebugMode() {
        return isDebugMode;
    }
}
