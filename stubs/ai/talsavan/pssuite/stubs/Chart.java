// The stand-in host's chart of one patient, as the clinic data file holds it.
package ai.talsavan.pssuite.stubs;

import java.util.ArrayList;
import java.util.List;
import netmedical.nmr.NMRPatientI;
import netmedical.nmr.PatientPiece;
import netmedical.nmr.PatientPieceInitialsValues;

public class Chart implements NMRPatientI {
  int patNum;
  List<PatientPiece> pieces = new ArrayList<>();
  // A read copy's changes, kept until it is saved.
  private final transient List<PatientPiece> newPieces = new ArrayList<>();
  private final transient List<PatientPiece> deletedPieces = new ArrayList<>();

  // What a read gives: the stored pieces, with room for changes that reach the clinic only when
  // saved.
  Chart copy() {
    Chart copy = new Chart();
    copy.patNum = patNum;
    copy.pieces = new ArrayList<>(pieces);
    return copy;
  }

  @Override
  public int getPatNum() {
    return patNum;
  }

  @Override
  public List<PatientPiece> getPieces() {
    return pieces;
  }

  @Override
  public List<PatientPiece> getNewPieces() {
    return newPieces;
  }

  @Override
  public List<PatientPiece> getDeletedPieces() {
    return deletedPieces;
  }

  @Override
  public void addNewPiece(PatientPiece piece, PatientPieceInitialsValues initials) {
    piece.setInitials(initials);
    newPieces.add(piece);
  }
}
