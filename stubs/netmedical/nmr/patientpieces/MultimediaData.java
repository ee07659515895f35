// Stand-in for the host's MultimediaData, an attachment with its bytes: inline, or for one marked
// streamed in the clinic data file, behind a remote stream.
package netmedical.nmr.patientpieces;

import java.util.Arrays;
import netmedical.remotestreams.RMIInputStreamI;
import netmedical.remotestreams.StreamData;

public class MultimediaData extends MultimediaInfo {
  private byte[] data;
  private boolean streamed;

  public byte[] getData() {
    return streamed ? null : data;
  }

  public RMIInputStreamI getStream() {
    if (!streamed) return null;
    return new RMIInputStreamI() {
      private int at;

      // At most the next count bytes; none at the end.
      @Override
      public StreamData read(int count) {
        int end = Math.min(data.length, at + count);
        StreamData chunk = new StreamData(Arrays.copyOfRange(data, at, end));
        at = end;
        return chunk;
      }

      @Override
      public void close() {
        at = data.length;
      }
    };
  }
}
