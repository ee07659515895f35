// Stand-in for the host's ProgressNote, the note the adapter writes.
package netmedical.nmr.patientpieces;

import netmedical.nmr.PatientNote;
import netmedical.nmr.util.styledtext.StyledText;

public class ProgressNote extends PatientNote {
  private StyledText styledText;

  // For the clinic data file.
  private ProgressNote() {
  }

  public ProgressNote(String text) {
    super(text);
  }

  // The stand-in keeps the styled text as given; the flag changes nothing here.
  public void setStyledText(StyledText styledText, boolean flag) {
    this.styledText = styledText;
  }
}
