/*
 * Copies the content behind a content URI into a temp file whose name reflects its media type, and
 * maps file extensions to a name prefix or an icon drawable. The extension comes from the
 * resolver's MIME type, looked up through MimeTypeMap. getExtensionPrefix and getExtensionDrawable
 * keep the same extension groups in separate switches, so a type added to one group is not picked
 * up by the other.
 */
package com.veldaren.rocketl.util;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.google.api.client.util.IOUtils;
import com.xdev.messenger.plus.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;

public class FileUtils {

    /**
     * Returns a new file in the default temp directory, or null if creating or copying it throws
     * an IOException.
     */
    public static File getControlledCopy(Context context, Uri URI)   throws URISyntaxException {
        ContentResolver cr = context.getContentResolver();
        File copy = null;

        try {
            String ext = getExtension(context, URI);
            String prefix = getExtensionPrefix(ext);
            // When no extension is known, ext is null; string concatenation then gives the suffix
            // ".null" and the prefix falls back to "FILE". Example: MIME type "image/png" gives
            // "png", so the file name starts with "IMG_" and ends with ".png".
            copy = File.createTempFile( prefix + "_", "." + ext);

            try (FileOutputStream output = new FileOutputStream(copy)) {

                InputStream input = cr.openInputStream(URI);

                // copy closes the input stream, also when it fails.
                IOUtils.copy(input, output);
            }
        } catch (IOException e) {
            e.printStackTrace();
            copy = null;
        }

        return copy;
    }

    /**
     * Matching ignores case through toLowerCase, so "JPG" gives "IMG". A null or unlisted
     * extension gives "FILE".
     */
    static String getExtensionPrefix(String ext) {
        String prefix = "FILE";

        if (ext == null) {
            return prefix;
        }

        switch (ext.toLowerCase()) {
            case "jpg":
            case "jpeg":
            case "gif":
            case "png":
            case "webp":
            case "bmp":
               prefix = "IMG";
               break;

            case "mp4":
            case "mov":
                prefix = "VID";
                break;

            case "mp3":
            case "wav":
                prefix = "AUDIO";
                break;
        }

        return prefix;
    }

    /**
     * Uses the same extension groups as getExtensionPrefix and returns a drawable resource id. A
     * null or unlisted extension gets the generic file icon.
     */
    public static int getExtensionDrawable(String ext) {
        int drw = R.drawable.ic_insert_drive_file_white_24dp;

        if (ext == null)
            return drw;

        switch (ext.toLowerCase()) {
            case "jpg":
            case "jpeg":
            case "gif":
            case "png":
            case "webp":
            case "bmp":
                drw = R.drawable.ic_image_white_24dp;
                break;

            case "mp4":
            case "mov":
                drw = R.drawable.ic_movie_white_24dp;
                break;

            case "mp3":
            case "wav":
                drw = R.drawable.ic_music_note_white_24dp;
                break;
        }

        return drw;
    }

    public static String getExtension(Context context, Uri URI) {
        ContentResolver cr = context.getContentResolver();
        MimeTypeMap mime = MimeTypeMap.getSingleton();

        // Returns null when the resolver reports no MIME type or MimeTypeMap has no extension for
        // it.
        return mime.getExtensionFromMimeType(cr.getType(URI));
    }
}
