// Stand-in for the host's ProfileNote, free text of the profile.
package netmedical.nmr.patientpieces;

import netmedical.nmr.util.ListDataFilter;

public class ProfileNote {
  private String text;

  // The stand-in's text has no list data, so no filter changes it.
  public String getText(ListDataFilter[] filters) {
    return text;
  }
}
