// Stand-in for the host's RiskFactor, a chart piece.
package netmedical.nmr.riskfactors;

import netmedical.nmr.PatientPiece;
import netmedical.util.NmFixedDate;

public class RiskFactor extends PatientPiece {
  private String riskType;
  private String description;
  private String details;
  private NmFixedDate startDate;
  private NmFixedDate endDate;

  public String getRiskType() {
    return riskType;
  }

  public String getDescription() {
    return description;
  }

  public String getDetails() {
    return details;
  }

  public NmFixedDate getStartDate() {
    return startDate;
  }

  public NmFixedDate getEndDate() {
    return endDate;
  }
}
