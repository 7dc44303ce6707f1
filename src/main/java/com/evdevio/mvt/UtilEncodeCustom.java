/*
 * URL-encodes and decodes strings as in JavaScript's URI component functions, with both charset
 * names taken from string resources. Encoding runs URLEncoder and then six regex replacements,
 * each taken from resources.
 */
package com.evdevio.mvt;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class UtilEncodeCustom {

    public static String decodeURIComponent(String s, Context c) {
        String decoded = null;
        try {
            // Null input returns null without decoding.
            decoded = s == null ? null : URLDecoder.decode(s, StringGetter.get(c, R.string.string_enc_utf));
        } catch (UnsupportedEncodingException e) {
            // If the charset is not supported, the input comes back unchanged.
            decoded = s;
        }
        return decoded;
    }

    public static String encodeURIComponent(String s, Context c)
    {
        String result = null;
        try {
            // Each first argument is used by replaceAll as a regular expression, and each
            // replacement works on the previous result, so their order matters.
            result = URLEncoder.encode(s, StringGetter.get(c, R.string.string_enc_001))
                    .replaceAll(StringGetter.get(c, R.string.string_enc_002),
                            StringGetter.get(c, R.string.string_enc_003))
                    .replaceAll(StringGetter.get(c, R.string.string_enc_004),
                            StringGetter.get(c, R.string.string_enc_009))
                    .replaceAll(StringGetter.get(c, R.string.string_enc_005),
                            StringGetter.get(c, R.string.string_enc_010))
                    .replaceAll(StringGetter.get(c, R.string.string_enc_006),
                            StringGetter.get(c, R.string.string_enc_011))
                    .replaceAll(StringGetter.get(c, R.string.string_enc_007),
                            StringGetter.get(c, R.string.string_enc_012))
                    .replaceAll(StringGetter.get(c, R.string.string_enc_008),
                            StringGetter.get(c, R.string.string_enc_013));
        }

        catch (UnsupportedEncodingException e) {
            result = s;
        }

        return result;
    }

    private UtilEncodeCustom(){}

}
