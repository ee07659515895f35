// Stand-in for the host's interface of a patient's chart.
package netmedical.nmr;

import java.util.List;

public interface NMRPatientI {
  int getPatNum();

  List<PatientPiece> getPieces();

  // Pieces added since the chart was read, not yet saved.
  List<PatientPiece> getNewPieces();

  List<PatientPiece> getDeletedPieces();

  PatProfile getProfile();

  void addNewPiece(PatientPiece piece, PatientPieceInitialsValues initials);
}
