// Stand-in for the host's Appointment, one of the clinic data file's appointments.
package netmedical.appointments;

import java.util.Date;
import netmedical.util.NmDate;

public class Appointment {
  private int id;
  private int patNum;
  private int providerID;
  private int secondaryProviderID;
  private NmDate date;
  private int hour;
  private int minute;
  private int duration;
  private String details;
  private String comments;
  private String apptAlert;
  private String apptType;
  private String patientStatus;
  private boolean cancelled;
  private boolean deleted;
  private boolean noShow;
  private Date modificationDate;
  private Date bookingDateTime;
  private NmDate stopDate;
  private int weekdayNum;
  private boolean defaultAppt;
  private int repeatApptID;
  private boolean repeatAppt;
  private boolean groupAppointment;
  private int groupID;
  private String patientFirstName;
  private String patientSurname;
  private String patientPreferredName;
  private String apptMedium;
  private int priority;

  public int getId() {
    return id;
  }

  public int getPatNum() {
    return patNum;
  }

  public int getProviderID() {
    return providerID;
  }

  public int getSecondaryProviderID() {
    return secondaryProviderID;
  }

  public NmDate getDate() {
    return date;
  }

  public int getHour() {
    return hour;
  }

  public int getMinute() {
    return minute;
  }

  public int getDuration() {
    return duration;
  }

  public String getDetails() {
    return details;
  }

  public String getComments() {
    return comments;
  }

  public String getApptAlert() {
    return apptAlert;
  }

  public String getApptType() {
    return apptType;
  }

  public String getPatientStatus() {
    return patientStatus;
  }

  public boolean isCancelled() {
    return cancelled;
  }

  public boolean isDeleted() {
    return deleted;
  }

  public boolean isNoShow() {
    return noShow;
  }

  public Date getModificationDate() {
    return modificationDate;
  }

  public Date getBookingDateTime() {
    return bookingDateTime;
  }

  public NmDate getStopDate() {
    return stopDate;
  }

  public int getWeekdayNum() {
    return weekdayNum;
  }

  public boolean isDefaultAppt() {
    return defaultAppt;
  }

  public int getRepeatApptID() {
    return repeatApptID;
  }

  public boolean isRepeatAppt() {
    return repeatAppt;
  }

  public boolean isGroupAppointment() {
    return groupAppointment;
  }

  public int getGroupID() {
    return groupID;
  }

  public String getPatientFirstName() {
    return patientFirstName;
  }

  public String getPatientSurname() {
    return patientSurname;
  }

  public String getPatientPreferredName() {
    return patientPreferredName;
  }

  public String getApptMedium() {
    return apptMedium;
  }

  public int getPriority() {
    return priority;
  }
}
