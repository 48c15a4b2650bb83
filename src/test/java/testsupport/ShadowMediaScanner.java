package testsupport;

import android.content.ContentValues;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import java.io.File;
import java.util.Locale;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The media scanner is part of the phone: each scanned file goes into the media store (the
 * stand-in provider) under its kind, and the caller hears of it on the main thread.
 */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        for (String path : paths) {
            String name = path.toLowerCase(Locale.ROOT);
            Uri table = name.matches(".*\\.(mp4|3gp|mkv|mov)$") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    : name.matches(".*\\.(mp3|m4a|aac|ogg|wav|flac)$") ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            ContentValues values = new ContentValues();
            values.put("title", new File(path).getName());
            values.put("_data", path);
            values.put("_size", new File(path).length());
            Uri uri = context.getContentResolver().insert(table, values);
            if (callback != null) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onScanCompleted(path, uri));
            }
        }
    }
}
