package br.com.nordenia.androidframework.util;

import java.util.Collection;
import java.util.Locale;

public final class Util {

    private static final Locale BR_LOCALE = new Locale("pt", "BR");

    public static Locale getBRLocale() {
        return BR_LOCALE;
    }

    /**
     * Null-safe inequality.
     */
    public static boolean isNotEquals(Object a, Object b) {
        return a == null ? b != null : !a.equals(b);
    }

    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }
}
