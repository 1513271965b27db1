/*
 * Keeps network details in static fields shared across the process; clear resets all three, and a
 * non-empty ip alone makes isWiFinaCidade true.
 */
package br.com.nordenia.wifinacidade.vendedor.util;

import android.text.TextUtils;

public final class Environment {

    public static String ip;
    public static String mac;
    public static String server;

    public static void clear() {
        server = null;
        ip = null;
        mac = null;
    }

    public static boolean isWiFinaCidade() {
        return !TextUtils.isEmpty(ip);
    }
}
