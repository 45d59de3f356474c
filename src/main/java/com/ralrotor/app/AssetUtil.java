/*
 * Reads a whole asset file into a String. It returns null and logs the error if the asset cannot
 * be opened, and returns an empty string for an asset with no content.
 */
package com.ralrotor.app;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

import timber.log.Timber;

public class AssetUtil {
    @Nullable
    public static String readAssetAsString(@NonNull Context context, @NonNull String assetPath) {
        String result = null;
        try {
            InputStream is = context.getAssets().open(assetPath);
            result = readStringFromInputStream(is);
        } catch (IOException e) {
            Timber.e(e, "Failed to load asset '%s'", assetPath);
        }
        return result;
    }

    private static String readStringFromInputStream(@NonNull InputStream is) {
        // "\\A" matches only at the start of input, so the whole stream is one token
        Scanner s = new Scanner(is).useDelimiter("\\A");
        try {
            // An empty stream has no token, so this returns "" instead of letting next() throw.
            // Closing the Scanner also closes the asset stream.
            return s.hasNext() ? s.next() : "";
        } finally {
            s.close();
        }
    }
}
