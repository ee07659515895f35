// Stand-in for the host's BackgroundAppointmentDTO, one of the clinic data file's schedule blocks.
package netmedical.appointments;

import netmedical.util.NmDate;

public class BackgroundAppointmentDTO {
  private int id;
  private int providerID;
  private NmDate date;
  private int hour;
  private int minute;
  private int duration;
  private String recurringText;
  private int weekdayNum;
  private NmDate stopDate;
  private int bgZOrder;
  private String backColor;
  private boolean peak;

  public int getId() {
    return id;
  }

  public int getProviderID() {
    return providerID;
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

  public String getRecurringText() {
    return recurringText;
  }

  public int getWeekdayNum() {
    return weekdayNum;
  }

  public NmDate getStopDate() {
    return stopDate;
  }

  public int getBgZOrder() {
    return bgZOrder;
  }

  public String getBackColor() {
    return backColor;
  }

  public boolean isPeak() {
    return peak;
  }
}
