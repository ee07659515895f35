// Stand-in for the host's PersonalTraits of a chart.
package netmedical.nmr;

import netmedical.nmr.patientpieces.ProfileNote;

public class PersonalTraits {
  private ProfileNote personalTraitsNote;

  public ProfileNote getPersonalTraitsNote() {
    return personalTraitsNote;
  }
}
