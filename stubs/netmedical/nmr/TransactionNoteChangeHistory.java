// Stand-in for the host's TransactionNoteChangeHistory, one change of a note.
package netmedical.nmr;

import netmedical.util.NmFixedDate;

public class TransactionNoteChangeHistory {
  private String userInitials;
  private NmFixedDate date;

  public String getUserInitials() {
    return userInitials;
  }

  public NmFixedDate getDate() {
    return date;
  }
}
