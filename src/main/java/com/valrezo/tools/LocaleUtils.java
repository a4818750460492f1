/*
 * Holds flags for the default locale's language, set once when the class loads; they do not follow
 * later locale changes. isDebug is not set here.
 */
package com.valrezo.tools;

import java.util.Locale;

public final class LocaleUtils {

    public static boolean isDebug = false;

    public static boolean isJapanese = false;

    public static boolean isEnglish = false;

    public static boolean isKorean = false;

    public static boolean isChinese = false;

    static {
        final String lang = Locale.getDefault().getLanguage();
        // Only the language code is compared, so any country variant of a language matches.
        isJapanese = lang.equals(Locale.JAPANESE.getLanguage());
        isEnglish = lang.equals(Locale.ENGLISH.getLanguage());
        isKorean = lang.equals(Locale.KOREAN.getLanguage());
        isChinese = lang.equals(Locale.CHINESE.getLanguage());
    }
}
