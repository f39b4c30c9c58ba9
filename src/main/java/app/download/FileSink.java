/*
 * A download target backed by a plain file: each openStream makes a new FileOutputStream, which
 * truncates any existing content, and delete removes the file without checking whether that
 * succeeded.
 */
package app.download;

import app.sink.DownloadSink;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;

public final class FileSink extends DownloadSink {
    public final File file;

    public FileSink(File file) {
        this.file = file;
    }

    @Override
    public OutputStream openStream() throws FileNotFoundException {
        return new FileOutputStream(this.file);
    }

    @Override
    public void delete() {
        this.file.delete();
    }
}
