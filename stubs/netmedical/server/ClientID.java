// Stand-in for the host's ClientID, which names this client to the server.
package netmedical.server;

public class ClientID {
}
