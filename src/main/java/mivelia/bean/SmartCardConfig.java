package mivelia.bean;

import mivelia.io.jaxb.SmartCardLibrary;

/**
 * A library entry chosen for loading: the name and library path of a configured
 * {@link SmartCardLibrary}, and the slot to use.
 */
public class SmartCardConfig {

    private final String name;

    private final String libraryPath;

    /** The library entries name no slot, so every slot may be probed. */
    private final int slot = -1;

    /**
     * Name and path are copied here; later changes to the library entry are not seen by this
     * object.
     */
    public SmartCardConfig(SmartCardLibrary scl) {
        this.name = scl.getName();
        this.libraryPath = scl.getPath();
    }

    public String getName() {
        return name;
    }

    public String getLibraryPath() {
        return libraryPath;
    }

    /** @return the slot to use, or a negative number to probe the slots in turn */
    public int getSlot() {
        // Always -1 for objects made here.
        return slot;
    }
}
