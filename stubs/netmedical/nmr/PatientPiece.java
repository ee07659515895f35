// Stand-in for the host's PatientPiece, one piece of a patient's chart. The clinic data file
// names each piece's class under "kind".
package netmedical.nmr;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.terida.netmedical.dto.AbstractDTO;
import netmedical.nmr.healthProblems.CurrentHealthProblem;
import netmedical.nmr.healthProblems.FamilyHistoryHealthProblem;
import netmedical.nmr.healthProblems.PastHistoryHealthProblem;
import netmedical.nmr.lab.LabData;
import netmedical.nmr.patientpieces.Letter;
import netmedical.nmr.patientpieces.MedicalReportNote;
import netmedical.nmr.patientpieces.ProgressNote;
import netmedical.nmr.pendingtests.PendingTestPiece;
import netmedical.nmr.riskfactors.RiskFactor;
import netmedical.util.NmFixedDate;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "kind")
@JsonSubTypes({@JsonSubTypes.Type(ProgressNote.class), @JsonSubTypes.Type(Letter.class),
    @JsonSubTypes.Type(PendingTestPiece.class), @JsonSubTypes.Type(LabData.class),
    @JsonSubTypes.Type(MedicalReportNote.class), @JsonSubTypes.Type(CurrentHealthProblem.class),
    @JsonSubTypes.Type(PastHistoryHealthProblem.class),
    @JsonSubTypes.Type(FamilyHistoryHealthProblem.class), @JsonSubTypes.Type(RiskFactor.class)})
public abstract class PatientPiece extends AbstractDTO {
  private NmFixedDate date;
  // Epoch milliseconds of the piece's creation.
  private long timestamp;
  private String doctorInitials;
  private boolean specialNote;
  private int transactionNumber;

  // The stand-in's piece id is its record id.
  public int getPieceId() {
    return getIdAsInt();
  }

  public NmFixedDate getDate() {
    return date;
  }

  public long getTimestamp() {
    return timestamp;
  }

  public String getDoctorInitials() {
    return doctorInitials;
  }

  public boolean isSpecialNote() {
    return specialNote;
  }

  public int getTransactionNumber() {
    return transactionNumber;
  }

  // A new piece takes the initials it is added with.
  public void setInitials(PatientPieceInitialsValues initials) {
    doctorInitials = initials.initials;
  }
}
