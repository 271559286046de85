package net.zenjoy.util;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the maker's utility library (not served by any registry).
 */
public class AssetUtils {

    /** Copies the named asset into the file. */
    public static void copyAsset(String name, File file, AssetManager assets) throws IOException {
        try (InputStream in = assets.open(name); OutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
        }
    }
}
