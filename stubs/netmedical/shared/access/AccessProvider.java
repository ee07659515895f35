// Stand-in for the host's AccessProvider: every access interface is served by the loaded clinic.
package netmedical.shared.access;

import ai.talsavan.pssuite.stubs.Clinic;
import netmedical.addressbook.AddressAccessI;
import netmedical.appointments.AppointmentAccessI;
import netmedical.demographics.PatientAccessI;
import netmedical.nmr.MultimediaAccessI;
import netmedical.nmr.NMRAccessI;
import netmedical.nmr.TransactionLogAccessI;

public class AccessProvider {
  private static final AccessProvider ACCESS = new AccessProvider();

  public static AccessProvider access() {
    return ACCESS;
  }

  public AppointmentAccessI getApptAccess() {
    return Clinic.current();
  }

  public PatientAccessI getPatientAccess() {
    return Clinic.current();
  }

  public AddressAccessI getAddressAccess() {
    return Clinic.current();
  }

  public NMRAccessI getNmrAccess() {
    return Clinic.current();
  }

  public MultimediaAccessI getMultimediaAccess() {
    return Clinic.current();
  }

  public TransactionLogAccessI getTransactionLogAccess() {
    return Clinic.current();
  }
}
