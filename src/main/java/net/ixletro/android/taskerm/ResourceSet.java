package net.ixletro.android.taskerm;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The resources (icons, files) that actions use, each with where it was found.
 */
public final class ResourceSet {
    public final Map<String, String> sources = new LinkedHashMap<String, String>();

    public void add(String resource, String source) {
        if (!sources.containsKey(resource))
            sources.put(resource, source);
    }
}
