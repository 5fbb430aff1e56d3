/*
 * Serves APK files from the cache subdirectory "verified-apks", read-only, through this app's
 * ".updates" authority. Every entry point first passes the URI through verifiedApkFile. That
 * method accepts a single path segment of exactly 64 lowercase hex characters followed by ".apk",
 * so a name can never contain a separator or "..". openFile hands out a read-only descriptor,
 * query reports a fixed display name and the file size, and all writes are refused.
 */
package org.quavoro.common;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

import unnamed.AuthUtil;

/** Streams only verified APKs from the cache, read-only, for Android's package installer. */
public final class UpdateFileProvider extends ContentProvider {
    /**
     * Any other URI throws IllegalArgumentException. The file's existence is not checked here, so
     * a missing file shows up later as FileNotFoundException from openFile or as size 0 in query.
     */
    public File verifiedApkFile(Uri uri) {
        java.util.List<String> parts = uri.getPathSegments();
        if (
                !"content".equals(uri.getScheme()) ||
                        !(getContext().getPackageName() + ".updates")
                                .equals(uri.getAuthority()) ||
                        parts.size() != 1 ||
                        !parts.get(0).matches("[a-f0-9]{64}\\.apk")
        ) {
            throw new IllegalArgumentException(AuthUtil.localize(
                    "Geçersiz APK adresi.",
                    "Invalid APK address."
            ));
        }
        File root = new File(
                getContext().getCacheDir(),
                "verified-apks"
        );
        return new File(root, parts.get(0));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Called only to reject bad URIs; every valid URI gets the same APK MIME type.
        verifiedApkFile(uri);
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", including "rw" or "w", is refused.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException(
                    AuthUtil.localize("Yalnızca okuma yapılabilir.", "Read-only access.")
            );
        }
        return ParcelFileDescriptor.open(
                verifiedApkFile(uri),
                ParcelFileDescriptor.MODE_READ_ONLY
        );
    }

    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] args,
            String sort
    ) {
        File file = verifiedApkFile(uri);
        // A null projection is treated as a request for both openable columns.
        if (projection == null) projection = new String[] {
            OpenableColumns.DISPLAY_NAME,
            OpenableColumns.SIZE
        };
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        // Requested columns other than the two known ones are left null in the single row.
        for (int i = 0; i < row.length; i++) {
            if (
                    OpenableColumns.DISPLAY_NAME.equals(projection[i])
            ) {
                row[i] = "Eser-AI.apk";
            } else if (OpenableColumns.SIZE.equals(projection[i])) {
                // File.length returns 0 for a file that does not exist.
                row[i] = file.length();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}
