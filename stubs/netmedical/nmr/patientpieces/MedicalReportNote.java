// Stand-in for the host's MedicalReportNote, a report received from elsewhere.
package netmedical.nmr.patientpieces;

import netmedical.nmr.PatientNote;
import netmedical.util.NmFixedDate;

public class MedicalReportNote extends PatientNote {
  private String sourceFacility;
  private NmFixedDate receivedDate;
  private String authorName;

  public String getSourceFacility() {
    return sourceFacility;
  }

  public NmFixedDate getReceivedDate() {
    return receivedDate;
  }

  public String getAuthorName() {
    return authorName;
  }
}
