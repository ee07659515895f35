// Stand-in for the host's PatientCheckoutType, what a checkout is for.
package netmedical.server.checkout;

import netmedical.nmr.PatientPiece;

public class PatientCheckoutType {

  // The stand-in checks out the whole patient whatever the piece.
  public static PatientCheckoutType EDIT_NOTE(PatientPiece piece) {
    return new PatientCheckoutType();
  }
}
