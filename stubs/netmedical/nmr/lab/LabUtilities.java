// Stand-in for the host's LabUtilities: the clinic's list of lab tests, by test number.
package netmedical.nmr.lab;

import ai.talsavan.pssuite.stubs.Clinic;

public class LabUtilities {
  private static final LabUtilities ACCESS = new LabUtilities();

  public static LabUtilities access() {
    return ACCESS;
  }

  public boolean isActualTest(int labTestNumber) {
    return Clinic.current().labTests.containsKey(labTestNumber);
  }

  // The test's name in the clinic's list, null for a test not on it.
  public String getLabResultDisplay(LabResult result) {
    return Clinic.current().labTests.get(result.getLabTestNumber());
  }
}
