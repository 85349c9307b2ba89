// Stand-in for androidx.core's FileProvider: shares files under the roots named by the provider's
// android.support.FILE_PROVIDER_PATHS meta-data (cache-path) as content://<authority>/<root name>/<path>.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

public class FileProvider extends ContentProvider {
    public static Uri getUriForFile(Context context, String authority, File file) {
        try {
            // The first cache-path root in HashMap order that holds the file wins; androidx picks
            // the most specific root and also reads files-path, external-path and the other root
            // kinds.
            for (Map.Entry<String, File> root : roots(context, authority).entrySet()) {
                String path = below(root.getValue(), file);
                if (path != null) return new Uri.Builder().scheme("content").authority(authority).appendPath(root.getKey()).appendEncodedPath(Uri.encode(path, "/")).build();
            }
        } catch (IOException error) {
            throw new IllegalArgumentException("Unable to resolve " + file, error);
        }
        throw new IllegalArgumentException("No root holds " + file);
    }

    /** The file's path below the root, both made canonical, or null when the root doesn't hold it. */
    private static String below(File root, File file) throws IOException {
        String base = root.getCanonicalPath() + "/", path = file.getCanonicalPath();
        return path.startsWith(base) ? path.substring(base.length()) : null;
    }

    /** The provider's roots by name, read from its FILE_PROVIDER_PATHS meta-data. */
    private static Map<String, File> roots(Context context, String authority) throws IOException {
        PackageManager pm = context.getPackageManager();
        ProviderInfo info = pm.resolveContentProvider(authority, PackageManager.GET_META_DATA);
        if (info == null) throw new IllegalArgumentException("No provider for " + authority);
        Map<String, File> roots = new HashMap<>();
        try (XmlResourceParser xml = info.loadXmlMetaData(pm, "android.support.FILE_PROVIDER_PATHS")) {
            if (xml == null) throw new IllegalArgumentException("No FILE_PROVIDER_PATHS for " + authority);
            for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlPullParser.START_TAG && "cache-path".equals(xml.getName())) {
                    String path = xml.getAttributeValue(null, "path");
                    roots.put(xml.getAttributeValue(null, "name"), new File(context.getCacheDir(), path == null ? "" : path));
                }
            }
        } catch (org.xmlpull.v1.XmlPullParserException error) {
            throw new IOException(error);
        }
        return roots;
    }

    /**
     * The mode is ignored and the file always opens read-only, unlike androidx, which honours it.
     */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        try {
            String name = uri.getPathSegments().get(0);
            File root = roots(getContext(), uri.getAuthority()).get(name), file = new File(root, uri.getPath().substring(name.length() + 2));
            if (root == null || below(root, file) == null) throw new FileNotFoundException(uri.toString());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException error) {
            throw new FileNotFoundException(error.getMessage());
        }
    }

    @Override public boolean onCreate() { return true; }
    /**
     * Null here, where androidx returns a cursor with the file's display name and size.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
