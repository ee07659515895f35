// Stand-in for the host's Allergies of a chart.
package netmedical.nmr.allergies;

import java.util.ArrayList;
import java.util.List;

public class Allergies {
  private List<Allergy> activeAllergies = new ArrayList<>();

  public List<Allergy> getActiveAllergies() {
    return activeAllergies;
  }
}
