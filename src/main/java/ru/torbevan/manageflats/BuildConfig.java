package ru.torbevan.manageflats;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
