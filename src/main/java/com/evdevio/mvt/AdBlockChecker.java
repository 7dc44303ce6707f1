/*
 * Reports whether the file whose path is held in a string resource has any line containing another
 * resource string. It reads line by line and stops at the first match; if opening or reading
 * fails, the result is false.
 */
package com.evdevio.mvt;

import android.content.Context;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

/**
 * Checks if AdMob is blocked
 */
public class AdBlockChecker {

    public static boolean isBlocked(Context c){
        boolean ret=false;
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(StringGetter.get(c, R.string.etc_hosts))));
            String line = "";
            while (!ret && (line = reader.readLine()) != null)
            {
                if (line.contains(StringGetter.get(c, R.string.admob_str)))
                {
                    ret=true;
                }
            }
            reader.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return ret;
    }
}
