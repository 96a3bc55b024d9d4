/*
 * Runs a console host for the plug-in registry. It turns every argument after the first into a
 * preference, installs itself as the registry's application access, and registers the plug-ins in
 * the folder named by the first argument. It then creates and initialises each plug-in registered
 * under the PluginIntf type name. Plug-ins reach these preferences again through the registry, so
 * what their initialize stores shows up in the final printout.
 */
package example;

import com.tibco.ui.plugin.PluginRegistry;
import com.tibco.ui.plugin.api.ApplicationAccess;
import com.tibco.ui.plugin.api.PluginContext;
import com.tibco.ui.plugin.api.PluginIntf;
import com.tibco.ui.plugin.api.PluginManager;

import java.awt.Frame;
import java.io.File;
import java.util.Properties;

/**
 * Example host: loads the plug-ins in the folder args[0] and initialises
 * them. Each further argument key=value is a preference.
 */
public class ExampleHost implements ApplicationAccess {

    private Properties preferences = new Properties();

    public String getPreference(String key) {
        return preferences.getProperty(key);
    }

    public void setPreference(String key, String value) {
        preferences.setProperty(key, value);
    }

    public Frame getParentFrame() {
        // This console host has no main window.
        return null;
    }

    public static void main(String[] args) {
        ExampleHost host = new ExampleHost();
        for (int i = 1; i < args.length; i++) {
            int equals = args[i].indexOf('=');
            host.setPreference(args[i].substring(0, equals), args[i].substring(equals + 1));
        }

        PluginRegistry registry = PluginRegistry.getRegistry();
        // Set before any plug-in is initialised, because initialize looks the access up through
        // the shared registry instead of receiving it.
        registry.setAppAccess(host);
        registry.registerPluginsInFolder(new File(args[0]));

        // Plug-ins such as HelloPlugin register under this fully qualified interface name, so the
        // same string is used both to count and to fetch them.
        String type = PluginIntf.class.getName();
        int count = registry.getPluginApiCount(type);
        System.out.println(count + " plug-in(s) of type " + type);

        PluginContext context = () -> PluginManager.API_VERSION_1_2;
        for (int n = 0; n < count; n++) {
            PluginIntf plugin = (PluginIntf) registry.getNthPlugin(type, n);
            System.out.println(plugin.getClass().getName() + ", version " + plugin.getVersion());
            System.out.println("initialize: " + plugin.initialize(context));
        }
        System.out.println("preferences: " + host.preferences);
    }
}
