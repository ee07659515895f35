// Stand-in for the host's appointment access interface.
package netmedical.appointments;

import netmedical.util.NmDate;

public interface AppointmentAccessI {
  Provider[] RmiGetProviderInfo();

  // The appointments on one of the dates that belong to one of the providers; the stand-in gives
  // the same whatever the two flags.
  Appointment[] RmiReadAppts(NmDate[] dates, int[] providerIds, boolean flag, boolean otherFlag);

  BackgroundAppointmentDTO[] RmiReadBackgroundAppts(NmDate[] dates, int[] providerIds);
}
