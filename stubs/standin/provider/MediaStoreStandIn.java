package standin.provider;

import android.net.Uri;

/**
 * Stand-in for the media store (authority "media"), which Robolectric lacks: the images, video
 * and audio tables of external storage (content://media/external/{images,video,audio}/media),
 * with the columns that the app reads.
 */
public class MediaStoreStandIn extends TableProvider {
    private static final String COLUMNS = " (_id INTEGER PRIMARY KEY, title TEXT, _data TEXT, _size INTEGER)";

    @Override
    protected String[] schema() {
        return new String[]{"CREATE TABLE images" + COLUMNS, "CREATE TABLE video" + COLUMNS, "CREATE TABLE audio" + COLUMNS};
    }

    @Override
    protected String table(Uri uri) {
        return uri.getPathSegments().get(1);
    }

    @Override
    protected int idSegment() {
        return 3;
    }
}
