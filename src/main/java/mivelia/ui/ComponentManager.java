package mivelia.ui;

import java.awt.Component;
import java.util.HashMap;
import java.util.Map;

/**
 * Application-wide registry of windows and panels that are built once and then reused, looked
 * up by name (for example "dialogs.help" or "Keychain-" plus a keychain name).
 */
public class ComponentManager {

    /**
     * The only instance; the private constructor keeps any other from being made.
     */
    private static final ComponentManager MANAGER = new ComponentManager();

    /**
     * Reached only through the synchronized methods below, which all lock this instance. A null
     * name is a valid key.
     */
    private final Map<String, Component> components = new HashMap<String, Component>();

    private ComponentManager() {
    }

    public static ComponentManager getManager() {
        return MANAGER;
    }

    /** Returns the component stored under the name, or null if there is none. */
    public synchronized Component get(String name) {
        return components.get(name);
    }

    /** Stores the component under the name, replacing any earlier one. */
    public synchronized void put(String name, Component component) {
        components.put(name, component);
    }

    public synchronized void remove(String name) {
        components.remove(name);
    }

    /**
     * Unlike get, this tells a name stored with a null component apart from a name never stored.
     */
    public synchronized boolean containsKey(String name) {
        return components.containsKey(name);
    }
}
