// Stand-in for the host's PatientNote, a chart piece with note text.
package netmedical.nmr;

public abstract class PatientNote extends PatientPiece {
  private String noteText;
  private String externalXRefId;

  protected PatientNote() {
  }

  protected PatientNote(String noteText) {
    this.noteText = noteText;
  }

  public void setExternalXRefId(String externalXRefId) {
    this.externalXRefId = externalXRefId;
  }

  public String getExternalXRefId() {
    return externalXRefId;
  }
}
