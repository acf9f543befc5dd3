package com.squareup.picasso;

/**
 * The app's own helper. It lives in Picasso's package to reach the package-private memory cache.
 */
public class PicassoTools {

    private PicassoTools() {
    }

    public static void clearCache(Picasso picasso) {
        picasso.cache.clear();
    }
}
