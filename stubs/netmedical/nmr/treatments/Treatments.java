// Stand-in for the host's Treatments, a list of treatment actions.
package netmedical.nmr.treatments;

import java.util.List;
import netmedical.nmr.patientpieces.TreatmentAction;

public class Treatments {
  private List<TreatmentAction> treatmentActions;

  public List<TreatmentAction> getTreatmentActions() {
    return treatmentActions;
  }
}
