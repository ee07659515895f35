// Stand-in for the host's Provider, one of the clinic data file's schedule providers.
package netmedical.appointments;

public class Provider {
  private int id;
  private String name;
  private boolean active;

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public boolean isActive() {
    return active;
  }
}
