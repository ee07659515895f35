// The stand-in host's chart of one patient, as the clinic data file holds it.
package ai.talsavan.pssuite.stubs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import netmedical.nmr.NMRPatientI;
import netmedical.nmr.PatProfile;
import netmedical.nmr.PatientPiece;
import netmedical.nmr.PatientPieceInitialsValues;
import netmedical.nmr.TransactionNoteChangeHistory;
import netmedical.nmr.flowsheets.PatientResult;
import netmedical.nmr.patientpieces.MultimediaData;

public class Chart implements NMRPatientI {
  int patNum;
  List<PatientPiece> pieces = new ArrayList<>();
  private PatProfile profile = new PatProfile();
  private List<PatientResult> vitals = new ArrayList<>();
  List<MultimediaData> attachments = new ArrayList<>();
  // The changes of each note, by the note's transaction number.
  Map<Integer, List<TransactionNoteChangeHistory>> noteHistory = new HashMap<>();
  // A read copy's changes, kept until it is saved.
  private final transient List<PatientPiece> newPieces = new ArrayList<>();
  private final transient List<PatientPiece> deletedPieces = new ArrayList<>();

  // What a read gives: the stored pieces, with room for changes that reach the clinic only when
  // saved.
  Chart copy() {
    Chart copy = new Chart();
    copy.patNum = patNum;
    copy.pieces = new ArrayList<>(pieces);
    copy.profile = profile;
    copy.vitals = vitals;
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
  public PatProfile getProfile() {
    return profile;
  }

  // The vital signs measured, which PatientResultHistory gives by tag.
  public List<PatientResult> getVitals() {
    return vitals;
  }

  @Override
  public void addNewPiece(PatientPiece piece, PatientPieceInitialsValues initials) {
    piece.setInitials(initials);
    newPieces.add(piece);
  }
}
