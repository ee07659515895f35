// Stand-in for the host's FeatureManager: a feature is on when the clinic data file lists it.
package netmedical.shared;

import ai.talsavan.pssuite.stubs.Clinic;

public class FeatureManager {
  private static final FeatureManager INSTANCE = new FeatureManager();

  public static FeatureManager getInstance() {
    return INSTANCE;
  }

  public boolean isFeatureActivated(int feature) {
    return Clinic.current().features.contains(feature);
  }
}
