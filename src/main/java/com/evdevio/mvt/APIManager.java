package com.evdevio.mvt;

import android.content.Context;

import java.util.ArrayList;
import java.util.Random;

/**
 * All state is static, so one key pool is shared by every caller in the process, and no access to
 * it is synchronized.
 */
public class APIManager {
    private static String lastSuccessfulKey;
    private static ArrayList<String> keys;
    private static Random rand = new Random();

    /**
     * Prefers the last key marked successful. Otherwise it picks a uniformly random key, so with
     * three keys randInt(0, 2) calls nextInt(3). Returns null when the pool is empty or loading
     * throws.
     */
    static String getRandomKey(Context c){
        String selectedKey;
        try{
            init(c);
            if(lastSuccessfulKey!=null)
                selectedKey = lastSuccessfulKey;
            else if(keys.size() == 0)
                selectedKey=null;
            else
                selectedKey = keys.get(randInt(0, keys.size()-1));
        }
        catch (Exception e){
            selectedKey=null;
            e.printStackTrace();
        }
        return selectedKey;
    }

    /**
     * Requires init to have run, because keys is null before that. Removing any key, even a
     * different one, also forgets the successful key, so the next pick is random.
     */
    static void removeKey(String key){
        if(keys.contains(key))
            keys.remove(key);
        lastSuccessfulKey=null;
    }

    /**
     * Duplicate keys are ignored.
     */
    static void addKey(Context c, String key){
        init(c);
        if(!keys.contains(key))
            keys.add(key);
    }

    static void setSuccessfulKey(String key){
        lastSuccessfulKey=key;
    }

    /**
     * Returns a pseudo-random number between min and max, inclusive.
     * The difference between min and max can be at most
     * <code>Integer.MAX_VALUE - 1</code>.
     *
     * @param min Minimum value
     * @param max Maximum value.  Must not be less than min.
     * @return Integer between min and max, inclusive.
     * @see java.util.Random#nextInt(int)
     */
    private static int randInt(int min, int max) {
        // nextInt is normally exclusive of the top value,
        // so add 1 to make it inclusive
        return rand.nextInt((max - min) + 1) + min;
    }

    /**
     * Loads the three resource keys only on the first call. Later calls keep the current list,
     * including any keys added or removed since.
     */
    public static void init(Context c){
        if(keys == null){
            keys = new ArrayList<>();
            keys.add(StringGetter.get(c, R.string.yt_api_key_encrypted_new));
            keys.add(StringGetter.get(c, R.string.yt_api_key_2_enc));
            keys.add(StringGetter.get(c, R.string.yt_api_key_3_enc));
        }
    }
}
