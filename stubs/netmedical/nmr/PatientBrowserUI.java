// Stand-in for the host's PatientBrowserUI, the window itself, shown or hidden.
package netmedical.nmr;

public class PatientBrowserUI {
  private boolean visible;

  public boolean isVisible() {
    return visible;
  }
}
