/*
 * Loads classes and resources out of JAR files that enumerateClasses has first indexed. Indexing
 * maps each dotted class name, or the raw entry path for other entries, to a JarEntryRef kept in
 * unloadedClasses, and returns the manifest's Main-Class. loadClass tries its own cache, then the
 * system loader, and only then reads and defines bytes from the index, moving the result into
 * classes. findResource and getResourceAsStream read the same index and fall back to the parent
 * when a name is absent.
 */
package com.tibco.ui.plugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Custom class loader for loading the classes defined in the supplied
 * JAR files.
 */
public class PluginClassLoader extends ClassLoader {
    
    /* storage for fully loaded classes */
    protected Hashtable classes;
    
    /* storage for about-to-load classes */
    protected Hashtable unloadedClasses;
    
    public PluginClassLoader() {
        classes = new Hashtable();
            unloadedClasses = new Hashtable();
    }
    
    /** 
     * Enumerate the classes and MF file in the supplied
     * JAR file.
     */
    public String enumerateClasses(File file) throws IOException {
        // The ZipFile is left open, since every JarEntryRef made below shares it to read entries
        // later.
        ZipFile jar = new ZipFile(file);

        Enumeration entries = jar.entries();
        
        String mainClass = null;
        
        /* enumerate all the classes */
        while (entries.hasMoreElements()) {
            ZipEntry entry = (ZipEntry) entries.nextElement();
            
            String name = entry.getName();
            
            String lower = name.toLowerCase();
            
            // A manifest is not indexed; if a JAR holds several .mf entries, the last one read
            // decides the result, even when it has no Main-Class line.
            if (lower.endsWith(".mf")) {
                
                mainClass = extractMainClassFromManifest(jar, entry);
            
            } else {

                if (lower.endsWith(".class")) {
                    
                    // For example com/acme/Main.class becomes com.acme.Main.class, and dropping
                    // the last six characters leaves com.acme.Main.
                    String replace = name.replace('/','.');
                    name = replace.substring(
                        0, (replace.length()-6));
                }

                JarEntryRef ref = new JarEntryRef();

                ref.zipFile = jar;
                ref.entry = entry;
                ref.jarFile = file;

                // A name already indexed, from this JAR or an earlier one, is replaced by this
                // entry.
                unloadedClasses.put(name, ref);
            }
        }

        return mainClass;
    }
    
    /**
     * Extract the Main-Class entry from the listed manifest file
     */
    protected String extractMainClassFromManifest(
                        ZipFile jar,
                        ZipEntry entry) throws IOException
    {
        String mainClass = null;
        
        BufferedReader reader =
            new BufferedReader(
                new InputStreamReader(jar.getInputStream(entry)));

        try {
            boolean readDone = false;
            
            while (readDone == false) {
                String line = reader.readLine();
                    
                if (line == null) {
                    break;
                }
            
                // The prefix is eleven characters, so "Main-Class: com.acme.Main" yields
                // com.acme.Main after trimming; only the first such line is used.
                if (line.startsWith("Main-Class:")) {
                    mainClass = line.substring(11).trim();
                    readDone = true;
                }
            }

        } catch (Exception e) {
            // Ignore exceptions; just take as much as we can
        }

        reader.close();

        return mainClass;
    }
    
    protected byte[] loadClassData(String name) {
        Object sourceObj = unloadedClasses.get(name);

        byte[] bytes = null;

        if (sourceObj != null) {
            JarEntryRef ref = (JarEntryRef) sourceObj;

            ZipEntry entry = ref.entry;
            
            int size = (int) entry.getSize();
            bytes = new byte[size];

            // The stream is closed also when a read fails partway.
            try (InputStream is = ref.zipFile.getInputStream(entry)) {

                int ptr = 0;
                int bytesRead = 0;
                
                // Reads in a loop because one read may return fewer bytes than asked; ptr advances
                // and size shrinks until the buffer is full or the stream ends.
                while ((size > 0) && (bytesRead >= 0)) {
                    
                    bytesRead =
                        is.read(bytes, ptr, size);
                    size -= bytesRead;
                    ptr += bytesRead;
                } 

            } catch (Exception e) {
                bytes = null;
            }
            
            // Each entry is read once; afterwards this name is no longer indexed, so a second call
            // returns null and resource lookups for it go to the parent.
            unloadedClasses.remove(name);
        }

        return bytes;
    }
    
    public URL findResource(String name) {
        URL url = null;

        // Non-class entries are keyed by their raw path inside the JAR, such as img/icon.png.
        Object sourceObj = unloadedClasses.get(name);

        if (sourceObj != null) {
            JarEntryRef ref = (JarEntryRef) sourceObj;

            try {
                url = new URL("jar:file:///" +
                        ref.jarFile.getAbsolutePath() +
                            "!/" + name);
            } catch (MalformedURLException e) {
                // do nothing
            }
        }

        if (url == null) {
            url = super.findResource(name);
        }

        return url;
    }

    public InputStream getResourceAsStream(String name) {
        Object sourceObj = unloadedClasses.get(name);

        InputStream stream = null;

        if (sourceObj != null) {
            JarEntryRef ref = (JarEntryRef) sourceObj;

            try {
                // A fresh stream from the shared ZipFile, which the caller must close.
                stream = ref.zipFile.getInputStream(ref.entry);
            } catch (IOException e) {
                stream = null;
            }
        }

        if (stream == null) {
            stream = super.getResourceAsStream(name);
        }

        return stream;
    }


    public synchronized Class loadClass(
        String name, boolean resolve) throws ClassNotFoundException
    {
        Class theClass = null;
        
        // Classes already defined here come from the cache, so the same Class object is handed out
        // each time.
        if ((theClass = (Class)classes.get(name)) != null)
		{
            return theClass;
		}

        try {
            // System classes take precedence, so a JAR cannot replace a class the system loader
            // can find.
            theClass = super.findSystemClass(name);
            return theClass;
        } catch (Exception e) {
            // not a system class
        }
        
        // Names under java. that the system loader lacks are never looked up in the JARs.
        if (name.startsWith("java.")) {
            throw new ClassNotFoundException(name);
        }
        
        byte[] bytes = loadClassData(name);
        
        if (bytes == null) {
            throw new ClassNotFoundException(name);
        
        } else {
            try {
                
                theClass = defineClass(name,
                            bytes, 0, bytes.length);
            
            } catch (Error err) {
                throw err;
            }
            
            if (resolve == true) {
                resolveClass(theClass);
            }
        
            // Caching matters because defining the same name twice in one loader fails with a
            // LinkageError.
            classes.put(name, theClass);
        }

        return theClass;
    }
}
