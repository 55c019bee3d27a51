/*
 * Accepts any name ending in ".peq", case-sensitively and whatever the directory;
 * PresetDeleteListener builds file names with the same suffix.
 */
package com.pellatia.library;

import java.io.File;
import java.io.FilenameFilter;

final class PresetFileFilter implements FilenameFilter {

    PresetFileFilter() {
    }

    public final boolean accept(File dir, String name) {
        return name.endsWith(".peq");
    }
}
