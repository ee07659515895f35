// Stand-in for the host's PatientDTO, one of the clinic data file's patients.
package com.terida.netmedical.dto;

import netmedical.util.NmDate;

public class PatientDTO {
  private int patNum;
  private String firstName;
  private String surname;
  private String preferredName;
  private NmDate birthDate;
  private String sex;
  private String healthNumber;
  private String hnProvince;
  private String hnVersionCode;
  private String chartNumber;
  private String email;
  private String addressLine1Data;
  private String addressLine2Data;
  private String city;
  private String province;
  private String postalCode;
  private String homePhoneNum;
  private String mobilePhoneNum;
  private int patientDoctorId;
  private int deletedStatus;

  public int getPatNum() {
    return patNum;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getSurname() {
    return surname;
  }

  public String getPreferredName() {
    return preferredName;
  }

  public NmDate getBirthDate() {
    return birthDate;
  }

  public String getSex() {
    return sex;
  }

  public String getHealthNumber() {
    return healthNumber;
  }

  public String getHnProvince() {
    return hnProvince;
  }

  public String getHnVersionCode() {
    return hnVersionCode;
  }

  public String getChartNumber() {
    return chartNumber;
  }

  public String getEmail() {
    return email;
  }

  public String getAddressLine1Data() {
    return addressLine1Data;
  }

  public String getAddressLine2Data() {
    return addressLine2Data;
  }

  public String getCity() {
    return city;
  }

  public String getProvince() {
    return province;
  }

  public String getPostalCode() {
    return postalCode;
  }

  public String getHomePhoneNum() {
    return homePhoneNum;
  }

  public String getMobilePhoneNum() {
    return mobilePhoneNum;
  }

  public int getPatientDoctorId() {
    return patientDoctorId;
  }

  public int getDeletedStatus() {
    return deletedStatus;
  }
}
