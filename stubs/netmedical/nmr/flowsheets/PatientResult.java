// Stand-in for the host's PatientResult, one vital sign measured on a date.
package netmedical.nmr.flowsheets;

import netmedical.util.NmFixedDate;

public class PatientResult {
  // The vital sign measured: Ht, Wt, WC or BP.
  String tag;
  private NmFixedDate date;
  private String value;

  public NmFixedDate getDate() {
    return date;
  }

  // The stand-in keeps the value as text, whatever the flag.
  public String getResultString(boolean flag) {
    return value;
  }
}
