// Stand-in for the host's API.
package com.atlassian.plugin;

public interface PluginAccessor {
}
