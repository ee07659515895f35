// Stand-in for the host's PatientResultHistory: a chart's vital signs of one tag.
package netmedical.nmr.flowsheets;

import ai.talsavan.pssuite.stubs.Chart;
import java.util.ArrayList;
import java.util.List;
import netmedical.nmr.NMRPatientI;

public class PatientResultHistory {
  private final List<PatientResult> results = new ArrayList<>();

  // The stand-in gives the same results whatever the two flags.
  public PatientResultHistory(NMRPatientI patient, String tag, boolean flag, boolean otherFlag) {
    for (PatientResult result : ((Chart) patient).getVitals()) {
      if (result.tag.equals(tag)) results.add(result);
    }
  }

  public PatientResult[] getResults() {
    return results.toArray(new PatientResult[0]);
  }
}
