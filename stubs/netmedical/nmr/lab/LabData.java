// Stand-in for the host's LabData, a lab report with its result rows.
package netmedical.nmr.lab;

import java.util.List;
import netmedical.nmr.DataSource;
import netmedical.nmr.PatientNote;

public class LabData extends PatientNote {
  private String accessionNo;
  private List<LabResult> rows;
  private String text;
  private DataSource dataSource;
  private LabDataMessageDetailsDTO messageDetails;

  public String getAccessionNo() {
    return accessionNo;
  }

  public List<LabResult> getRows() {
    return rows;
  }

  public String getText() {
    return text;
  }

  public DataSource getDataSource() {
    return dataSource;
  }

  public LabDataMessageDetailsDTO getMessageDetails() {
    return messageDetails;
  }
}
