// Stand-in for the host's ClientUtils: saves a chart's new pieces into the clinic.
package netmedical.application;

import ai.talsavan.pssuite.stubs.Clinic;
import netmedical.nmr.NMRPatientI;
import netmedical.server.checkout.CheckoutToken;

public class ClientUtils {

  public static void savePatient(CheckoutToken token, NMRPatientI patient) {
    Clinic.current().save(token, patient);
  }
}
