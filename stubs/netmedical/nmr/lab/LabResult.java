// Stand-in for the host's LabResult, one row of a lab report.
package netmedical.nmr.lab;

import netmedical.nmr.ui.lab.LabTestNameType;
import netmedical.util.NmFixedDate;

public class LabResult {
  private String nameAsReceived;
  private String originalLabTestCode;
  private int labTestNumber;
  private boolean accessionNumber;
  private String resultText;
  private String units;
  private String normalLow;
  private String normalHigh;
  private Double result;
  private boolean abnormal;
  private NmFixedDate date;

  public String getOriginalLabTestCode() {
    return originalLabTestCode;
  }

  public int getLabTestNumber() {
    return labTestNumber;
  }

  public boolean isAccessionNumber() {
    return accessionNumber;
  }

  public String getResultText() {
    return resultText;
  }

  public String getUnits() {
    return units;
  }

  public String getNormalLow() {
    return normalLow;
  }

  public String getNormalHigh() {
    return normalHigh;
  }

  public Double getResult() {
    return result;
  }

  public boolean isAbnormal() {
    return abnormal;
  }

  public NmFixedDate getDate() {
    return date;
  }

  // The stand-in holds only the name as the lab sent it.
  public String getNameForFormat(LabTestNameType type) {
    return nameAsReceived;
  }

  // "low - high", one side left empty when the lab gave none; the flag changes nothing here.
  public String getNormalRangeString(boolean flag) {
    if (normalLow == null && normalHigh == null) return null;
    return (normalLow == null ? "" : normalLow) + " - " + (normalHigh == null ? "" : normalHigh);
  }
}
