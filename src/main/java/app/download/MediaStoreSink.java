/*
 * A download target backed by a content URI: writes go through the ContentResolver's output
 * stream, and delete removes the row, ignoring any failure. displayName is checked for null but
 * not stored.
 */
package app.download;

import android.content.ContentResolver;
import android.net.Uri;

import app.sink.DownloadSink;

import java.io.IOException;
import java.io.OutputStream;

import kotlin.jvm.internal.Intrinsics;

public final class MediaStoreSink extends DownloadSink {
    public final ContentResolver resolver;
    public final Uri uri;

    public MediaStoreSink(ContentResolver resolver, Uri uri, String displayName) {
        Intrinsics.checkNotNullParameter(displayName, "displayName");
        this.resolver = resolver;
        this.uri = uri;
    }

    @Override
    public OutputStream openStream() throws IOException {
        // A null stream from the resolver is turned into an IOException, so callers see one
        // failure type.
        OutputStream stream = this.resolver.openOutputStream(this.uri);
        if (stream == null) {
            throw new IOException("MediaStore output stream is null");
        } else {
            return stream;
        }
    }

    @Override
    public void delete() {

        try {
            this.resolver.delete(this.uri, null, null);
        } catch (Exception ignored) {
        }
    }
}
