/*
 * Holds one static Registry slot for SaveState, created when the class loads.
 */
package app.state;

import app.model.SaveState;
import app.util.Registry;

public final class StateHolder {
  public static final Registry.Slot<SaveState> cache;

  static {
    cache = new Registry.Slot<>();
  }
}
