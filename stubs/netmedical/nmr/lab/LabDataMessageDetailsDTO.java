// Stand-in for the host's LabDataMessageDetailsDTO, details of the lab's message.
package netmedical.nmr.lab;

import netmedical.util.NmFixedDate;

public class LabDataMessageDetailsDTO {
  private NmFixedDate collectionDateTime;

  public NmFixedDate getCollectionDateTime() {
    return collectionDateTime;
  }
}
