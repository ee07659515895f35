// Stand-in for the host's Allergies of a chart.
package netmedical.nmr.allergies;

import java.util.List;

public class Allergies {
  private List<Allergy> activeAllergies;

  public List<Allergy> getActiveAllergies() {
    return activeAllergies;
  }
}
