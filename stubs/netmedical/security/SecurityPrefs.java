// Stand-in for the host's SecurityPrefs: the sensitive-machine flag comes from the clinic data file.
package netmedical.security;

import ai.talsavan.pssuite.stubs.Clinic;

public class SecurityPrefs {

  public static boolean isSensitiveMachine() {
    return Clinic.current().sensitiveMachine;
  }
}
