package app.file;

import app.shared.FileUtilsBase;

import app.internal.Intrinsics;

import app.text.StringUtils;

import java.io.File;

public abstract class FileUtils extends FileUtilsBase {
    /**
     * Returns the file name passed through substringBeforeLast with an empty delimiter.
     */
    public static String getNameWithoutExtension(File file) {
        String name = file.getName();
        Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
        return StringUtils.substringBeforeLast(name, "");
    }
}
