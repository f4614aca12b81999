package com.bravilia.aa.nativeapp;

/** Made from pom.xml's properties, as the Android Gradle plugin would make it. */
public final class BuildConfig {
    public static final String PHP_API_BASE_URL = "${php.api.base.url}";
    public static final String PHP_PILOT_API_ENTRY = "${php.pilot.api.entry}";

    private BuildConfig() {
    }
}
