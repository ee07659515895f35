// Stand-in for the host's chart access interface.
package netmedical.nmr;

import netmedical.server.checkout.Checkoutable;

public interface NMRAccessI extends Checkoutable {
  // The chart as last saved.
  NMRPatientDataTransfer RmiReadPatient(int patNum);
}
