// Stand-in for the host's patient access interface.
package netmedical.demographics;

import com.terida.netmedical.dto.PatientDTO;
import java.util.Collection;
import netmedical.shared.FileAccessI;

public interface PatientAccessI extends FileAccessI {
  // One slot per number asked, null where the clinic has no such patient.
  PatientDTO[] RmiLoadBunch(Collection<?> patNums);
}
