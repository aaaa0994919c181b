package com.Dorvadex.Shared;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
