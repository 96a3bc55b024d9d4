package example;

import com.tibco.ui.plugin.PluginRegistry;
import com.tibco.ui.plugin.api.ApplicationAccess;
import com.tibco.ui.plugin.api.PluginContext;
import com.tibco.ui.plugin.api.PluginIntf;
import com.tibco.ui.plugin.api.PluginManager;

/**
 * Example plug-in: greets with the host's "greeting" preference.
 */
public class HelloPlugin implements PluginIntf {

    /**
     * Called by the registry once it has indexed this plug-in's jar.
     */
    public static void registerPlugin(PluginRegistry registry) {
        registry.registerPlugin(PluginIntf.class.getName(), HelloPlugin.class,
                "Hello", PluginManager.API_VERSION_1_1);
    }

    public int getVersion() {
        return PluginManager.API_VERSION_1_2;
    }

    /**
     * Prints the greeting preference, storing the default "Hello" where the
     * host has none.
     */
    public boolean initialize(PluginContext pluginContext) {
        ApplicationAccess access = PluginRegistry.getRegistry().getAppAccess();
        String greeting = access.getPreference("greeting");
        if (greeting == null) {
            greeting = "Hello";
            access.setPreference("greeting", greeting);
        }
        System.out.println(greeting + " from a plug-in, context version " + pluginContext.getVersion());
        return true;
    }
}
