// Stand-in for the host's HealthProblem, a problem noted on the chart.
package netmedical.nmr.healthProblems;

import netmedical.nmr.PatientNote;
import netmedical.nmr.codification.DiagnosisCode;
import netmedical.nmr.util.styledtext.StyledText;
import netmedical.util.NmFixedDate;

public abstract class HealthProblem extends PatientNote {
  private StyledText description;
  private String problemStatus;
  private NmFixedDate startDate;
  private NmFixedDate resolvedDate;
  private DiagnosisCode[] diagnosisCodes;

  public StyledText getDescription() {
    return description;
  }

  public String getProblemStatus() {
    return problemStatus;
  }

  public NmFixedDate getStartDate() {
    return startDate;
  }

  public NmFixedDate getResolvedDate() {
    return resolvedDate;
  }

  public DiagnosisCode[] getDiagnosisCodes() {
    return diagnosisCodes;
  }
}
