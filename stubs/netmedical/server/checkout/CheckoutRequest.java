// Stand-in for the host's CheckoutRequest: which patient to check out.
package netmedical.server.checkout;

public class CheckoutRequest {
  private final int patNum;

  CheckoutRequest(int patNum) {
    this.patNum = patNum;
  }

  public int getPatNum() {
    return patNum;
  }

  public enum ConflictHandlingRule {
    ERROR
  }
}
