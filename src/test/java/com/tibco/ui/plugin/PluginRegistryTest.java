/*
 * Checks how a host uses the plug-in registry: finding plug-ins, registering them, creating them
 * and passing them services. Plug-in sources held as strings are compiled at test time with the
 * system Java compiler and packed into jars in a temporary folder that is not on the test class
 * path. Each test starts from a fresh shared registry, because registrations otherwise stay on the
 * one instance that getRegistry returns. Plain and Hidden sit on the test class path and cover
 * direct registration, version limits and creation failure without any jar.
 */
package com.tibco.ui.plugin;

import com.tibco.ui.plugin.api.ApplicationAccess;
import com.tibco.ui.plugin.api.PluginContext;
import com.tibco.ui.plugin.api.PluginIntf;
import com.tibco.ui.plugin.api.PluginManager;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Tests of the plug-in layer as a host joins it: plug-in jars are compiled and
 * packed into a temporary folder that is not on the test class path.
 */
public class PluginRegistryTest {

    /**
     * Serves as the text of readme.txt, as the note.txt resource in every jar, and as the bytes of
     * corrupt.jar, which are not a valid jar.
     */
    private static final String NOTE = "a note inside a plug-in jar";

    /**
     * Prefixed to each generated source so it compiles against the library's registry and API
     * types. The sources live in the default package.
     */
    private static final String IMPORTS =
        "import com.tibco.ui.plugin.PluginRegistry; import com.tibco.ui.plugin.api.*;\n";

    /**
     * Registers with API version 0, which is never above the host's limit. Initialize appends the
     * context version to the "seen" preference, so "v" with context 7 becomes "v7".
     */
    private static final String ONE = IMPORTS
        + "public class One implements PluginIntf {\n"
        + "    public static void registerPlugin(PluginRegistry registry) {\n"
        + "        registry.registerPlugin(\"test\", One.class, \"one\", 0);\n"
        + "    }\n"
        + "    public int getVersion() { return PluginManager.API_VERSION_1_1; }\n"
        + "    public boolean initialize(PluginContext context) {\n"
        + "        ApplicationAccess access = PluginRegistry.getRegistry().getAppAccess();\n"
        + "        access.setPreference(\"seen\", access.getPreference(\"seen\") + context.getVersion());\n"
        + "        return true;\n"
        + "    }\n"
        + "}\n";

    /** Extends a class of another jar in the same folder. */
    private static final String TWO = IMPORTS
        + "public class Two extends One {\n"
        + "    public static void registerPlugin(PluginRegistry registry) {\n"
        + "        registry.registerPlugin(\"test\", Two.class, \"two\", 0);\n"
        + "    }\n"
        + "}\n";

    /** Would register if called, but its jar names no Main-Class. */
    private static final String STRAY = IMPORTS
        + "public class Stray {\n"
        + "    public static void registerPlugin(PluginRegistry registry) {\n"
        + "        registry.registerPlugin(\"test\", Stray.class, \"stray\", 0);\n"
        + "    }\n"
        + "}\n";

    /** A main class whose registerPlugin is not static. */
    private static final String INSTANCE = IMPORTS
        + "public class Instance {\n"
        + "    public void registerPlugin(PluginRegistry registry) {\n"
        + "        registry.registerPlugin(\"test\", Instance.class, \"instance\", 0);\n"
        + "    }\n"
        + "}\n";

    /**
     * JUnit supplies a new temporary folder for each test, so the jars of one test never appear in
     * another.
     */
    @TempDir
    File temp;

    private File plugins;

    @BeforeEach
    void resetRegistry() {
        // Dropping the shared registry makes the next getRegistry build a new one, as
        // sharesOneRegistry shows; without this, plug-ins registered by earlier tests would change
        // the counts.
        PluginRegistry.setRegistry(null);
        plugins = new File(temp, "plugins");
        plugins.mkdirs();
    }

    @Test
    void registersPluginsInFolderInFolderOrder() throws Exception {
        writePlugins();
        PluginRegistry registry = PluginRegistry.getRegistry();
        registry.registerPluginsInFolder(plugins);

        List<String> expected = new ArrayList<String>();
        // The expected order is the folder's own listing with .txt files skipped, and each name is
        // cut at its first dot. For example, a listing of Two.JAR, readme.txt and One.jar gives
        // Two, then One, which also shows that the upper-case extension is accepted.
        for (String name : plugins.list()) {
            if (!name.endsWith(".txt")) {
                expected.add(name.substring(0, name.indexOf('.')));
            }
        }
        assertEquals(2, registry.getPluginApiCount("test"));
        for (int n = 0; n < 2; n++) {
            Object plugin = registry.getNthPlugin("test", n);
            assertEquals(expected.get(n), plugin.getClass().getName());
            assertTrue(plugin instanceof PluginIntf);
            // The class comes from a plug-in class loader, because the jars are not on the test
            // class path.
            assertTrue(plugin.getClass().getClassLoader() instanceof PluginClassLoader);
        }
        // Two.JAR holds only Two.class, so its superclass One has to be resolved from One.jar in
        // the same folder.
        Class two = registry.getNthPlugin("test", expected.indexOf("Two")).getClass();
        assertEquals("One", two.getSuperclass().getName());
    }

    @Test
    void skipsWhatIsNotAPlugin() throws Exception {
        PluginRegistry registry = PluginRegistry.getRegistry();
        File text = new File(plugins, "readme.txt");
        Files.write(text.toPath(), NOTE.getBytes(StandardCharsets.UTF_8));
        // None of the three calls that follow may register anything: this one gets a plain file,
        // the next a folder that does not exist, and the third a folder whose listing returns
        // null.
        registry.registerPluginsInFolder(text);
        registry.registerPluginsInFolder(new File(temp, "missing"));
        // A folder that cannot be listed, as when it lacks read permission.
        registry.registerPluginsInFolder(new File(plugins.getPath()) {
            // Only the filtered listing is overridden to return null; every other File method
            // still sees the real plug-in folder.
            public String[] list(FilenameFilter filter) {
                return null;
            }
        });
        // At this point the folder holds only readme.txt, so the count below stays at zero.
        registry.registerPluginsInFolder(plugins);
        assertEquals(0, registry.getPluginApiCount("test"));

        writePlugins();
        Files.write(new File(plugins, "corrupt.jar").toPath(), NOTE.getBytes(StandardCharsets.UTF_8));
        // Both classes are compiled into one folder and packed twice. nomain.jar names no
        // Main-Class, so Stray is never asked to register. nostatic.jar names Instance, whose
        // registerPlugin is an instance method.
        File others = compile(new File(temp, "others"), "", STRAY, INSTANCE);
        writeJar(new File(plugins, "nomain.jar"), others, null);
        writeJar(new File(plugins, "nostatic.jar"), others, "Instance");
        registry.registerPluginsInFolder(plugins);

        assertEquals(2, registry.getPluginApiCount("test"));
        Set<String> names = new HashSet<String>();
        for (int n = 0; n < 2; n++) {
            names.add(registry.getNthPlugin("test", n).getClass().getName());
        }
        // Only the set of class names is compared here, because the order depends on how the
        // folder lists its files.
        assertEquals(new HashSet<String>(Arrays.asList("One", "Two")), names);
    }

    @Test
    void registersOnlyUpToTheHostApiVersion() {
        // Derives the host API version from the Java specification version scaled by 65536; for
        // example, "11" gives 11 × 65536 = 720896, and "1.8" gives about 117964.8, which the cast
        // truncates to 117964.
        int apiVersion = (int) (Float.parseFloat(System.getProperty("java.specification.version")) * 65536);
        PluginRegistry registry = PluginRegistry.getRegistry();

        assertTrue(registry.registerPlugin("test", Plain.class, "plain", apiVersion));
        // One unit above that limit is refused and returns false, so the count of "test" stays at
        // 1.
        assertFalse(registry.registerPlugin("test", Hidden.class, "hidden", apiVersion + 1));
        assertEquals(1, registry.getPluginApiCount("test"));
        assertTrue(registry.getNthPlugin("test", 0) instanceof Plain);
    }

    @Test
    void countsAndCreatesPluginsOfAType() {
        PluginRegistry registry = PluginRegistry.getRegistry();
        registry.registerPlugin("a", Plain.class, "plain", 0);
        registry.registerPlugin("a", Hidden.class, "hidden", 0);
        registry.registerPlugin("b", Plain.class, "plain", 0);

        assertEquals(2, registry.getPluginApiCount("a"));
        assertEquals(1, registry.getPluginApiCount("b"));
        Object first = registry.getNthPlugin("a", 0);
        assertTrue(first instanceof Plain);
        // Each call creates a new instance instead of caching one.
        assertNotSame(first, registry.getNthPlugin("a", 0));
        assertTrue(((PluginIntf) first).initialize(() -> PluginManager.API_VERSION_1_2));

        // Hidden was accepted at registration, but it has no no-argument constructor, so creating
        // it yields null instead of throwing.
        assertNull(registry.getNthPlugin("a", 1));
        assertEquals(0, registry.getPluginApiCount("unknown"));
        assertNull(registry.getNthPlugin("unknown", 0));
    }

    @Test
    void handsTheHostsAppAccessToPlugins() throws Exception {
        PluginRegistry registry = PluginRegistry.getRegistry();
        assertNull(registry.getAppAccess());

        final Map<String, String> preferences = new HashMap<String, String>();
        preferences.put("seen", "v");
        registry.setAppAccess(new ApplicationAccess() {
            public String getPreference(String key) {
                return preferences.get(key);
            }

            public void setPreference(String key, String value) {
                preferences.put(key, value);
            }

            public Frame getParentFrame() {
                return null;
            }
        });
        writePlugins();
        registry.registerPluginsInFolder(plugins);

        // Index 0 may be One or Two, depending on the folder listing; either way initialize is
        // One's, because Two inherits it.
        PluginIntf plugin = (PluginIntf) registry.getNthPlugin("test", 0);
        assertTrue(plugin.initialize(() -> 7));
        // Shows that the plug-in wrote through the host's own preference map, using the version of
        // the context the caller passed.
        assertEquals("v7", preferences.get("seen"));
    }

    @Test
    void sharesOneRegistry() {
        PluginRegistry first = PluginRegistry.getRegistry();
        assertSame(first, PluginRegistry.getRegistry());

        // An anonymous subclass shows that setRegistry accepts any PluginRegistry instance, not
        // only one built by getRegistry.
        PluginRegistry custom = new PluginRegistry() { };
        PluginRegistry.setRegistry(custom);
        assertSame(custom, PluginRegistry.getRegistry());

        PluginRegistry.setRegistry(null);
        PluginRegistry fresh = PluginRegistry.getRegistry();
        // After a reset to null, getRegistry creates a third instance; it does not return either
        // earlier one.
        assertNotSame(custom, fresh);
        assertNotSame(first, fresh);
    }

    @Test
    void readsResourcesFromPluginJars() throws Exception {
        writePlugins();
        PluginRegistry registry = PluginRegistry.getRegistry();
        registry.registerPluginsInFolder(plugins);
        // The loader of whichever plug-in comes first serves note.txt, since writeJar puts that
        // resource in every jar.
        ClassLoader loader = registry.getNthPlugin("test", 0).getClass().getClassLoader();

        assertEquals(NOTE, read(loader.getResource("note.txt").openStream()));
        assertEquals(NOTE, read(loader.getResourceAsStream("note.txt")));
        assertNull(loader.getResource("missing.txt"));
        assertNull(loader.getResourceAsStream("missing.txt"));
    }

    /** A plug-in on the test class path, whose initialize checks the context it is given. */
    public static class Plain implements PluginIntf {
        public int getVersion() {
            return PluginManager.API_VERSION_1_1;
        }

        /**
         * Returns true only for a version 1.2 context, which countsAndCreatesPluginsOfAType passes
         * directly.
         */
        public boolean initialize(PluginContext pluginContext) {
            return pluginContext.getVersion() == PluginManager.API_VERSION_1_2;
        }
    }

    /** Has no public no-argument constructor. */
    public static class Hidden {
        /**
         * The only constructor takes an argument, so the registry cannot create an instance.
         */
        public Hidden(int unused) {
        }
    }

    /**
     * Writes One.jar, Two.JAR, whose Two extends One from the other jar, and a
     * text file into the plug-in folder.
     */
    private void writePlugins() throws Exception {
        File one = compile(new File(temp, "one"), "", ONE);
        writeJar(new File(plugins, "One.jar"), one, "One");
        // Two is compiled against One's class folder, but Two.JAR receives only the contents of
        // the "two" folder, that is Two.class without One.
        writeJar(new File(plugins, "Two.JAR"), compile(new File(temp, "two"), one.getPath(), TWO), "Two");
        Files.write(new File(plugins, "readme.txt").toPath(), NOTE.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Compiles each source, named by its public class, into the out folder
     * against the library's classes and the given class path.
     */
    private static File compile(File out, String classPath, String... sources) throws Exception {
        // Locates the folder or jar from which PluginRegistry itself was loaded, so generated
        // sources compile against the library without changing the class path.
        File library = new File(PluginRegistry.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        File sourceFolder = new File(out.getPath() + "-src");
        sourceFolder.mkdirs();
        out.mkdirs();
        List<String> args = new ArrayList<String>(Arrays.asList(
            "-d", out.getPath(), "-classpath", library.getPath() + File.pathSeparator + classPath));
        for (String source : sources) {
            // Javac requires a public class to sit in a file of the same name, so the name is
            // taken from the source. find must run before group, which otherwise throws
            // IllegalStateException.
            Matcher matcher = Pattern.compile("public class (\\w+)").matcher(source);
            matcher.find();
            File file = new File(sourceFolder, matcher.group(1) + ".java");
            Files.write(file.toPath(), source.getBytes(StandardCharsets.UTF_8));
            args.add(file.getPath());
        }
        // A result of 0 means every source compiled; the null streams leave the compiler on the
        // standard console streams.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
        return out;
    }

    /**
     * Writes a jar of every class in the classes folder and a note.txt
     * resource, naming mainClass in its manifest unless it is null.
     */
    private static void writeJar(File jar, File classes, String mainClass) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (mainClass != null) {
            manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
        }
        JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
        try {
            // Entries are named by bare file name, which fits because the generated classes are in
            // the default package and the folder is flat.
            for (File file : classes.listFiles()) {
                out.putNextEntry(new JarEntry(file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
            }
            out.putNextEntry(new JarEntry("note.txt"));
            out.write(NOTE.getBytes(StandardCharsets.UTF_8));
        } finally {
            // Closing the stream also finishes the jar, so the registry can read it afterwards.
            out.close();
        }
    }

    /**
     * Reads only the first line, which is the whole of NOTE because it contains no line break.
     */
    private static String read(InputStream in) throws Exception {
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        try {
            return reader.readLine();
        } finally {
            reader.close();
        }
    }
}
