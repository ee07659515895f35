// Stand-in for the host's remote input stream interface.
package netmedical.remotestreams;

public interface RMIInputStreamI {
  StreamData read(int count);

  void close();
}
