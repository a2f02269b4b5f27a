package com.bradafen.apps.bradafen;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
