// Stand-in for the host's NMRPatientDataTransfer, which carries a chart read from the clinic.
package netmedical.nmr;

public class NMRPatientDataTransfer {
  private final NMRPatientI patient;

  public NMRPatientDataTransfer(NMRPatientI patient) {
    this.patient = patient;
  }

  // Null for a number with no chart.
  public NMRPatientI getPatient() {
    return patient;
  }
}
