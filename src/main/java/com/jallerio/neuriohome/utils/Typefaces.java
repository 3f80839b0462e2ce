/*
 * Loads each named font from assets "fonts/<name>.otf" at most once and serves later requests from
 * a shared cache.
 */
package com.jallerio.neuriohome.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public class Typefaces {

    private static final Hashtable<String, Typeface> cache = new Hashtable<String, Typeface>();

    public static Typeface get(Context c, String name) {
        // Locking makes the check and load one step, so threads never load a name twice.
        synchronized (cache) {
            if (!cache.containsKey(name)) {
                Typeface t = Typeface.createFromAsset(c.getAssets(),String.format("fonts/%s.otf",name));
                cache.put(name, t);
            }
            return cache.get(name);
        }
    }
}
