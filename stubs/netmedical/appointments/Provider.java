// Stand-in for the host's Provider, one of the clinic data file's schedule providers.
package netmedical.appointments;

public class Provider {
  private int id;
  private String name;
  private boolean active;
  // The doctor whose schedule this is; 0 for none.
  private int docID;

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public boolean isActive() {
    return active;
  }

  public int getDocID() {
    return docID;
  }
}
