// Stand-in for the host's CheckoutConflictException: the patient is checked out already.
package netmedical.server.checkout;

public class CheckoutConflictException extends Exception {
}
