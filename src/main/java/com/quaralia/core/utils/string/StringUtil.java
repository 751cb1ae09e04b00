/*
 * Null-safe blank checks that delegate to Commons Lang.
 */
package com.quaralia.core.utils.string;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * 字符串工具类
 * </p>
 */
public class StringUtil {

    /**
     * null、空串或只含空白字符时为true
     */
    public static boolean isBlank(String str) {
        return StringUtils.isBlank(str);
    }

    /**
     * True for a string with any non-whitespace character, e.g. " a".
     */
    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }
}
