// Stand-in for the host's PatientBrowser, a patient's chart window.
package netmedical.nmr;

public class PatientBrowser {
  private int patNum;
  private PatientBrowserUI ui;

  public int getPatNum() {
    return patNum;
  }

  public PatientBrowserUI getUI() {
    return ui;
  }
}
