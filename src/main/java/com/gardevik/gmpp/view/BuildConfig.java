package com.gardevik.gmpp.view;

public final class BuildConfig {
public final static boolean DEBUG = true;
}
