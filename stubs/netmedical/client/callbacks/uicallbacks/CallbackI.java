// Stand-in for the host's callback interface; the adapter passes none.
package netmedical.client.callbacks.uicallbacks;

public interface CallbackI {
}
