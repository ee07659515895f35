// Stand-in for the host's NMRModule: the chart windows open in the clinic data file.
package netmedical.application;

import ai.talsavan.pssuite.stubs.Clinic;
import java.util.Iterator;
import netmedical.nmr.PatientBrowser;

public class NMRModule {
  private static final NMRModule ACCESS = new NMRModule();

  public static NMRModule access() {
    return ACCESS;
  }

  public Iterator<PatientBrowser> getBrowsers() {
    return Clinic.current().browsers.iterator();
  }
}
