// Stand-in for the host's attachment access interface.
package netmedical.nmr;

import java.util.List;
import netmedical.nmr.patientpieces.MultimediaData;
import netmedical.nmr.patientpieces.MultimediaInfo;

public interface MultimediaAccessI {
  List<MultimediaInfo> RmiGetMultimediaForPatient(int patNum, boolean flag);

  // Null for an unknown id.
  MultimediaData RmiGetMultimediaByID(int id);
}
