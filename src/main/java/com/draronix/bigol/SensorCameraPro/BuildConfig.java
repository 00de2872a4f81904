package com.draronix.bigol.SensorCameraPro;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
