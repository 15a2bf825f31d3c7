package app.util;

import java.util.logging.Logger;

public final class Registry {
    public static final Logger logger = Logger.getLogger(Registry.class.getName());

    /**
     * A typed key; each instance is its own slot.
     */
    public static final class Slot<T> {
    }
}
