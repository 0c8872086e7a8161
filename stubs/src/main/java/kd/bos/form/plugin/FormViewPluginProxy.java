// Stand-in for the Kingdee Cosmic platform (kd.bos), written from this project's callers.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.List;

/** The plug-ins registered on a form view. */
public class FormViewPluginProxy {
    private final List<IFormPlugin> plugIns = new ArrayList<>();

    public List<IFormPlugin> getPlugIns() {
        return plugIns;
    }

    public void registerPlugin(IFormPlugin plugin) {
        plugIns.add(plugin);
    }
}
