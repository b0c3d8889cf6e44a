package com.valronor.reaxysapi;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * Activator of the bundle that holds the Reaxys API nodes. The dialogs read the bundle version
 * through getDefault().
 */
public class ReaxysApiSubstancesNodePlugin extends Plugin {

    private static ReaxysApiSubstancesNodePlugin plugin;

    public ReaxysApiSubstancesNodePlugin() {
        super();
        plugin = this;
    }

    @Override
    public void stop(final BundleContext context) throws Exception {
        super.stop(context);
        plugin = null;
    }

    /**
     * The started activator, or null before the bundle starts and after it stops.
     */
    public static ReaxysApiSubstancesNodePlugin getDefault() {
        return plugin;
    }
}
