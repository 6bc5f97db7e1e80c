package com.brinetec.key8a84329e;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
