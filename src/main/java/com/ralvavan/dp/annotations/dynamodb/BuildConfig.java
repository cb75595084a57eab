package com.ralvavan.dp.annotations.dynamodb;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.ralvavan.dp.annotations.dynamodb";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "6.1-4";
    public static final String BRANCH = "alpha/6.1";
    public static final String COMMIT = "90076d3062353fc501e35967cf2fe2d4a21ccb41";
    public static final String COMMIT_SHORT = "90076d3062";
}
