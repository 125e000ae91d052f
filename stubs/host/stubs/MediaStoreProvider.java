/*
 * Host stand-in for the system's media provider (authority "media"), which Robolectric does not
 * have. Register it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media"). It
 * keeps rows of file paths, answers the query by DATA and the insert that the app makes, and answers
 * MediaStore.createDeleteRequest with a PendingIntent; allow() is the system dialog's "Allow": it
 * deletes the files and rows and hands the activity its RESULT_OK.
 */
package stubs;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {
    private static MediaStoreProvider current;
    private final Map<Long, String> rows = new LinkedHashMap<>();
    private final List<Uri> pendingDelete = new ArrayList<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        current = this;
        return true;
    }

    /** Rows whose DATA equals the selection's argument. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA});
        for (Map.Entry<Long, String> row : rows.entrySet()) {
            // Only the first argument is matched. The selection text, projection and Uri are
            // ignored, unlike in the system provider.
            if (selectionArgs == null || row.getValue().equals(selectionArgs[0])) {
                cursor.addRow(new Object[]{row.getKey(), row.getValue()});
            }
        }
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        rows.put(id, values.getAsString(MediaStore.MediaColumns.DATA));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!MediaStore.CREATE_DELETE_REQUEST_CALL.equals(method)) return null;
        ClipData clipData = extras.getParcelable(MediaStore.EXTRA_CLIP_DATA);
        pendingDelete.clear();
        for (int i = 0; i < clipData.getItemCount(); i++) {
            pendingDelete.add(clipData.getItemAt(i).getUri());
        }
        Intent request = new Intent("stubs.media.DELETE_REQUEST");
        request.setClipData(clipData);
        Bundle result = new Bundle();
        result.putParcelable(MediaStore.EXTRA_RESULT, PendingIntent.getActivity(getContext(), 0, request, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    /** The user allows the last delete request that the activity started. */
    public static void allow(Activity activity) {
        for (Uri uri : current.pendingDelete) {
            String path = current.rows.remove(ContentUris.parseId(uri));
            if (path != null) new File(path).delete();
        }
        current.pendingDelete.clear();
        ShadowActivity shadow = Shadows.shadowOf(activity);
        shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode, Activity.RESULT_OK, null);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing, unlike the system provider; rows and files go only through allow().
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
