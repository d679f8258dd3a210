package com.zqc.opencc.android.lib;

import android.content.Context;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

/**
 * Stand-in for android-opencc's ChineseConverter, which no registry here serves: hands the
 * simplified to traditional conversion on to opencc4j.
 */
public class ChineseConverter {
    /**
     * Ignores conversionType and context, unlike the library.
     */
    public static String convert(String text, ConversionType conversionType, Context context) {
        return ZhConverterUtil.toTraditional(text);
    }
}
