// Stand-in for the host's ClientFirewallSafeCallbackManager, which holds this client's id.
package netmedical.client.callbacks;

import netmedical.server.ClientID;

public class ClientFirewallSafeCallbackManager {
  private static final ClientFirewallSafeCallbackManager ACCESS = new ClientFirewallSafeCallbackManager();

  private final ClientID clientID = new ClientID();

  public static ClientFirewallSafeCallbackManager access() {
    return ACCESS;
  }

  public ClientID getClientID() {
    return clientID;
  }
}
