/*
 * Looks up string resources by id for the rest of the app through a synchronized get with a per-id
 * cache. On the first call, init creates the crypt helper and sets plainMode, after which get
 * returns context.getString(res) directly.
 */
package com.evdevio.mvt;

import android.content.Context;

import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringEscapeUtils;

public class StringGetter {
    private static UtilCryptCustom cryptInstance = null;
    private static ConcurrentHashMap<Integer, String> map = new ConcurrentHashMap<>();
    private static boolean encryptedSeen = false;
    private static boolean plainMode = false;

    private static void init(Context context) {
        if (StringGetter.cryptInstance==null) {
            StringGetter.cryptInstance = new UtilCryptCustom();
            StringGetter.plainMode = true;
        }
    }

    public static String getEmpty() {
        return "";
    }

    /**
     * Outside plain mode, a resource is decrypted, HTML-unescaped, then Java-unescaped and cached.
     * On failure it returns the cached value or the raw resource, and it caches the raw text only
     * while no decrypted value has been stored.
     */
    public static synchronized String get(final Context context, int res) {
        String result = null;
        StringGetter.init(context);

        if (StringGetter.plainMode) {
            return context.getString(res);
        }

        try {
            if (StringGetter.map.containsKey(res)) {
                result = StringGetter.map.get(res);
            } else {
                result = new String(StringGetter.cryptInstance.decrypt(context.getString(res)));
                result = StringEscapeUtils.unescapeJava(StringEscapeUtils.unescapeHtml4(result));

                StringGetter.map.putIfAbsent(res, result);
                StringGetter.encryptedSeen = true;
            }
        } catch (Exception e) {
            if (StringGetter.map.containsKey(res)) {
                result = StringGetter.map.get(res);
            } else {
                result = context.getString(res);
                if (!StringGetter.encryptedSeen) {
                    StringGetter.map.putIfAbsent(res, result);
                }
            }
        }
        return result;
    }

    public static String isOffstore() {
        return String.valueOf(1);
    }
}
