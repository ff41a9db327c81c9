// Stand-in for the host's settings: in memory, seeded from "setting.<key>=<value>" lines.
package host;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class HostPluginSettings implements PluginSettingsFactory, PluginSettings {

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public HostPluginSettings(Properties properties) {
        properties.stringPropertyNames().stream()
                .filter(name -> name.startsWith("setting."))
                .forEach(name -> values.put(name.substring(8), properties.getProperty(name)));
    }

    @Override
    public PluginSettings createGlobalSettings() {
        return this;
    }

    @Override
    public Object get(String key) {
        return values.get(key);
    }

    @Override
    public Object put(String key, Object value) {
        // Any value type is stored as given, whereas SAL's PluginSettings accepts only strings,
        // string lists, string maps and Properties.
        return values.put(key, value);
    }

    @Override
    public Object remove(String key) {
        return values.remove(key);
    }
}
