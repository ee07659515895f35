// Stand-in for the host's MultimediaInfo, an attachment of a patient's chart.
package netmedical.nmr.patientpieces;

import netmedical.util.NmFixedDate;

public class MultimediaInfo {
  private int id;
  private int patientPieceID;
  private String type;
  private NmFixedDate date;
  private String description;

  public int getId() {
    return id;
  }

  public int getPatientPieceID() {
    return patientPieceID;
  }

  public String getType() {
    return type;
  }

  public NmFixedDate getDate() {
    return date;
  }

  public String getDescription() {
    return description;
  }
}
