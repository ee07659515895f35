// Stand-in for the host's PatProfile, the profile part of a chart.
package netmedical.nmr;

import netmedical.nmr.allergies.Allergies;
import netmedical.nmr.treatments.Treatments;

public class PatProfile {
  private Treatments treatments;
  private Treatments immunizations;
  private Allergies allergies;
  private PersonalTraits personalTraits;

  public Treatments getTreatments() {
    return treatments;
  }

  public Treatments getImmunizations() {
    return immunizations;
  }

  public Allergies getAllergies() {
    return allergies;
  }

  public PersonalTraits getPersonalTraits() {
    return personalTraits;
  }
}
