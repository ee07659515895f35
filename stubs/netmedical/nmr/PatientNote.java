// Stand-in for the host's PatientNote, a chart piece with note text.
package netmedical.nmr;

public abstract class PatientNote extends PatientPiece {
  private String header;
  private String category;
  private String noteText;
  private String externalXRefId;

  protected PatientNote() {
  }

  protected PatientNote(String noteText) {
    this.noteText = noteText;
  }

  public String getNoteText() {
    return noteText;
  }

  public String getHeaderString() {
    return header;
  }

  public String getHeaderReportCategoryString() {
    return category;
  }

  public void setExternalXRefId(String externalXRefId) {
    this.externalXRefId = externalXRefId;
  }

  public String getExternalXRefId() {
    return externalXRefId;
  }
}
