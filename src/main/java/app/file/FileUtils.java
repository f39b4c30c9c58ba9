package app.file;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import java.io.File;

public abstract class FileUtils {
    /**
     * Returns the file name up to its last ".", as kotlin.io's nameWithoutExtension does.
     */
    public static String getNameWithoutExtension(File file) {
        String name = file.getName();
        Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
        return StringsKt.substringBeforeLast(name, ".", name);
    }
}
