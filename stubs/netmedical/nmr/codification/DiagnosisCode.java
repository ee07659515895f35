// Stand-in for the host's DiagnosisCode: a code and the name of its code system.
package netmedical.nmr.codification;

public class DiagnosisCode {
  private String code;
  private String typeDescription;

  public String getCode() {
    return code;
  }

  public String getTypeDescription() {
    return typeDescription;
  }
}
