// Stand-in for the host's PatientPieceInitialsValues: the initials a new piece is signed with.
package netmedical.nmr;

import netmedical.application.UserSession;

public class PatientPieceInitialsValues {
  final String initials;

  private PatientPieceInitialsValues(String initials) {
    this.initials = initials;
  }

  // The signed-in user's initials.
  public static PatientPieceInitialsValues getValuesFromClientUI() {
    return new PatientPieceInitialsValues(UserSession.getUser().getInitials());
  }
}
