/*
 * Given an Integer display id, creates a DisplayRotationLiveData inner instance of the held
 * DisplayHost; RotationTracker passes it to computeIfAbsent.
 */
package rotation;

import java.util.function.Function;

public final class DisplayLiveDataFactory implements Function {
  public final DisplayHost host;

  public DisplayLiveDataFactory(DisplayHost host) {
    this.host = host;
  }

  @Override
  public final Object apply(Object i) {
    int i2 = (Integer) i;
    DisplayHost host = this.host;
    return host.new DisplayRotationLiveData(i2);
  }
}
