// Stand-in for the host's CheckoutToken: one patient checked out until the token is checked in.
package netmedical.server.checkout;

public class CheckoutToken {
  private final int patNum;

  public CheckoutToken(int patNum) {
    this.patNum = patNum;
  }

  public int getPatNum() {
    return patNum;
  }
}
