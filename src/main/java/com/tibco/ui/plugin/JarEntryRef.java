package com.tibco.ui.plugin;

import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Class to hold a reference to a JAR file entry, and hold all the 
 * objects required to reopen it later to load the specified class
 */
class JarEntryRef {
    /**
     * All three fields are set together in enumerateClasses.
     */
    public ZipFile zipFile;
    public ZipEntry entry;
    public File jarFile;
}
