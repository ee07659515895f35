// Stand-in for the host's NmDate, a calendar date held as the start of that day in this JVM's zone.
package netmedical.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

public class NmDate {
  private final Date date;

  public NmDate(LocalDate day) {
    date = Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
  }

  // For the clinic data file, which writes a date as "2026-12-14".
  private NmDate(String day) {
    this(LocalDate.parse(day));
  }

  public Date getDateObject() {
    return date;
  }
}
