// Stand-in for the host's CheckoutRequestBuilder.
package netmedical.server.checkout;

import netmedical.server.ClientID;

public class CheckoutRequestBuilder {
  private static final CheckoutRequestBuilder ACCESS = new CheckoutRequestBuilder();

  public static CheckoutRequestBuilder access() {
    return ACCESS;
  }

  // Every conflict is an error in the stand-in, whatever the rule.
  public CheckoutRequest createPatientCheckoutRequest(PatientCheckoutType type, int patNum,
      ClientID client, String initials, CheckoutRequest.ConflictHandlingRule rule) {
    return new CheckoutRequest(patNum);
  }
}
