// Stand-in for the host's Route of a treatment.
package netmedical.nmr.treatments;

public class Route {
  private String display;

  public String getDisplay() {
    return display;
  }
}
