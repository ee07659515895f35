// Stand-in for the host's NmFixedDate: a date known to a year, a month, a day or a time of day.
package netmedical.util;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeConstants;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

public class NmFixedDate {
  private final XMLGregorianCalendar date;
  private final Precision precision;

  // For the clinic data file, which writes "2019", "2019-04", "2019-04-12" or
  // "2019-04-12T08:30:00"; the fields the text gives set the precision.
  private NmFixedDate(String text) {
    try {
      date = DatatypeFactory.newInstance().newXMLGregorianCalendar(text);
    } catch (DatatypeConfigurationException unavailable) {
      throw new IllegalStateException(unavailable);
    }
    precision = date.getHour() != DatatypeConstants.FIELD_UNDEFINED ? Precision.TIME
        : date.getDay() != DatatypeConstants.FIELD_UNDEFINED ? Precision.DAY
        : date.getMonth() != DatatypeConstants.FIELD_UNDEFINED ? Precision.MONTH : Precision.YEAR;
  }

  public XMLGregorianCalendar getXMLDate() {
    return date;
  }

  public Precision getPrecision() {
    return precision;
  }

  public enum Precision {
    YEAR, MONTH, DAY, TIME
  }
}
