// Stand-in for the host's StreamData, one chunk read from a remote stream.
package netmedical.remotestreams;

public class StreamData {
  private final byte[] data;

  public StreamData(byte[] data) {
    this.data = data;
  }

  public byte[] getData() {
    return data;
  }
}
