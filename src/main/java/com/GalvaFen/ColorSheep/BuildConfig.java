package com.GalvaFen.ColorSheep;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
