// Stand-in for the host's ClinicInfo: the clinic's names come from the clinic data file.
package netmedical.application;

import ai.talsavan.pssuite.stubs.Clinic;

public class ClinicInfo {
  private String identifier;
  private String siteName;
  private String siteNumber;

  public static String getClinicIdentifierStatic() {
    return Clinic.current().info.identifier;
  }

  public static String getSiteNameStatic() {
    return Clinic.current().info.siteName;
  }

  public static String getSiteNumberStatic() {
    return Clinic.current().info.siteNumber;
  }
}
