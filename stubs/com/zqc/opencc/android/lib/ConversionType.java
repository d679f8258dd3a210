package com.zqc.opencc.android.lib;

/**
 * Stand-in for android-opencc's ConversionType, which no registry here serves: only the
 * simplified to traditional conversion that the app uses.
 */
public enum ConversionType {
    /**
     * The library's enum has many more types.
     */
    S2T
}
