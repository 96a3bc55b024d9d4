package com.tibco.ui.plugin;

import com.tibco.ui.plugin.api.ApplicationAccess;
import com.tibco.ui.plugin.api.PluginManager;

import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Maps each plugin type name to the plugin classes registered for it, in registration order.
 */
public class PluginRegistry implements PluginManager {
    
    private int apiVersion = 0;
    
    private Hashtable pluginClasses;       // key = plugin API name

    private PluginClassLoader classLoader;

    /**
     * A plugin main class must declare a static registerPlugin taking exactly one PluginRegistry.
     */
    private static final Class [] REGISTER_PARAM_TYPES = new Class [] { PluginRegistry.class };
    
    private static PluginRegistry registry;

    private ApplicationAccess appAccess = null;

    // Protected constructor
    protected PluginRegistry() {

        pluginClasses = new Hashtable();
        classLoader = new PluginClassLoader();
    
        String jreVersion = System.getProperty("java.specification.version");

        if (jreVersion == null) {
            apiVersion = PluginManager.API_VERSION_1_1;
        } else {
            // The specification version becomes fixed point with 16 fraction bits, e.g. "1.4"
            // gives 1.4 * 65536 = 91750.4, truncated to 91750. A non-numeric value throws
            // NumberFormatException here.
            apiVersion = (int)(new Float(jreVersion) * 65536);
        }
    }

    /**
     * Created lazily on first use. setRegistry can install a subclass, and passing null makes the
     * next call build a new one.
     */
    public static synchronized PluginRegistry getRegistry() {
        if (registry == null) {
            registry = new PluginRegistry();
        }
        return registry;
    }
    
    public static synchronized void setRegistry(PluginRegistry registry) {
        PluginRegistry.registry = registry;
    }

    /**
     * Iterate through the specified folder, looking for
     * JAR files to load any PluginIntf stuff out of.
     */
    public void registerPluginsInFolder(File folder)
	{
        if (!folder.isDirectory()) {
			return;
		}
        
        String[] jars = folder.list(
            new FilenameFilter()
            {
                public boolean accept(File dir, String name) {
                    String lower = name.toLowerCase();
                    // Accepts names whose last ".jar", in any case, sits at the end.
                    return lower.lastIndexOf(".jar") ==
                        (name.length() - 4);
                }
            }
        );

        // list gives null when the folder cannot be read, e.g. without read permission.
        if (jars == null) {
            return;
        }

        // Every jar is indexed before any main class runs, so a plugin can use classes from any
        // jar in the folder.
        Vector mainClasses = loadJars(folder, jars);

        // Then run through the main classes looking for registerPlugin
        callMainClasses(mainClasses);
        
    }
   
    // Interface Implementations
    
    /**
     * Register a plugin class under the given plugin type
     */
    public boolean registerPlugin(
        String pluginClassType,
        Class pluginClass,
        String pluginName,
        int pluginMinVersion)
    {
        // Rejects plugins that need a newer API than this host reports.
        if ( pluginMinVersion > apiVersion ) {
            // do we want to do anything here?  exception?
            return false;
        }            

        Object classListObj = pluginClasses.get(pluginClassType);

        Vector pluginList = null;

        if (classListObj == null) {
            pluginList = new Vector();
            pluginClasses.put(pluginClassType, pluginList);
        } else {
            pluginList = (Vector)classListObj;
        }

        // Duplicates are not checked, so the same class can be listed twice.
        pluginList.addElement(pluginClass);

        return true;
    }
    
    /**
     * Obtain the number of plugins that implement this type
     *
     */
    public int getPluginApiCount(String pluginClassType) {
        Object classListObj = pluginClasses.get(pluginClassType);

        int numPlugins = 0;

        if (classListObj != null) {
            Vector pluginList = (Vector)classListObj;
            numPlugins = pluginList.size();
        }

        return numPlugins;
    }

    /**
     * Retrieve the plugin of the required type
     */
    public Object getNthPlugin(String pluginClassType, int n) {
        Object classListObj = pluginClasses.get(pluginClassType);

        Object plugin = null;

        if (classListObj != null) {
            Vector pluginList = (Vector)classListObj;

            // An index outside 0 to count-1 throws ArrayIndexOutOfBoundsException. Each call
            // creates a new instance with the no-argument constructor, and null means creation
            // failed.
            Class neededClass = (Class)pluginList.elementAt(n);

            try {
                if (neededClass != null) {
                    plugin = neededClass.newInstance();
                }

            } catch (Exception e) {
                plugin = null; 
            }
        }

        return plugin; 
    }

    /**
     * Obtain the application access object to be used by the plugins.
     */
    public ApplicationAccess getAppAccess() {
        return appAccess;
    }

    // Application Custom Methods

    /**
     * Allow this object to be hooked into by the parent app
     */
    public void setAppAccess(ApplicationAccess appAccess) {
        this.appAccess = appAccess;
    }
    
    /**
     * From a list of classes, call the registerPlugin()
     * static method that should be defined therein.
     */
    protected void callMainClasses(Vector mainClasses) {
        Enumeration entries = mainClasses.elements();
        
        while (entries.hasMoreElements()) {
            
            String main = (String) entries.nextElement();
             
            try {
                // getDeclaredMethod only finds the method on this class, not an inherited one. It
                // is invoked with a null receiver, so it must be static. Any failure just skips
                // this class.
                Class plugin = classLoader.loadClass(main, true);

                Method registerPlugin =
                        plugin.getDeclaredMethod("registerPlugin", REGISTER_PARAM_TYPES);

                registerPlugin.invoke(null, new Object [] { this }); 
                        
            } catch (LinkageError e) {
                // Ignore linkage errors; the class just isn't a plugin 
            } catch (Exception e) {
                // Ignore 'class not found' errors; the class just isn't a plugin 
            }
        }
    }
    
    /**
     * Load then enumerate the classes and manifest for
     * the supplied list of jar files.
     */
    protected Vector loadJars(File folder, String[] jars) {
        Vector mainClasses = new Vector();

        // Each jar yields at most one main class.
        mainClasses.ensureCapacity(jars.length);
        
        for (int i=0; i<jars.length; i++) {
            File jarFile = new File(folder, jars[i]);
            
            String mainClass = null;
            
            // Directories and unreadable jars are skipped. A jar without Main-Class still has its
            // classes indexed.
            if (jarFile.isFile() == true) {
                try {
                    mainClass = classLoader.enumerateClasses(jarFile);
                } catch (Exception e) {
                    mainClass = null;
                }
            }

            if (mainClass != null) {
                mainClasses.addElement(mainClass);
            }
        }

        return mainClasses;
    }
}
