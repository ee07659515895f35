// Stand-in for the host's DataSource, the lab a report came from.
package netmedical.nmr;

public class DataSource {
  private String longDescription;
  private String labTestSynonymPrefix;

  public String getLongDescription() {
    return longDescription;
  }

  public String getLabTestSynonymPrefix() {
    return labTestSynonymPrefix;
  }
}
