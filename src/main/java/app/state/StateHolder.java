package app.state;

import app.model.SaveState;
import app.util.Registry;

import java.util.logging.Logger;

public final class StateHolder {
  /**
   * One slot shared process-wide, created once when this class first loads.
   */
  public static final Registry.Slot<SaveState> cache;

  static {
    Logger logger = Registry.logger;
    cache = new Registry.Slot<>();
  }
}
