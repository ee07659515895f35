// Stand-in for the host's Checkoutable: a patient is written only under a checkout.
package netmedical.server.checkout;

import netmedical.client.callbacks.uicallbacks.CallbackI;

public interface Checkoutable {
  // A token for the request's patient; a conflict when that patient is already checked out.
  CheckoutToken RmiCheckOutData(CallbackI callback, CheckoutRequest request, Exception origin)
      throws CheckoutConflictException;

  void RmiCheckInData(CheckoutToken[] tokens);
}
