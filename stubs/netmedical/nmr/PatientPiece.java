// Stand-in for the host's PatientPiece, one piece of a patient's chart. The clinic data file
// names each piece's class under "kind".
package netmedical.nmr;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.terida.netmedical.dto.AbstractDTO;
import netmedical.nmr.patientpieces.ProgressNote;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "kind")
@JsonSubTypes({@JsonSubTypes.Type(ProgressNote.class)})
public abstract class PatientPiece extends AbstractDTO {
  private String doctorInitials;

  // A new piece takes the initials it is added with.
  public void setInitials(PatientPieceInitialsValues initials) {
    doctorInitials = initials.initials;
  }
}
