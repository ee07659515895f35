// Stand-in for the host's AddressDTO, one of the clinic data file's address-book entries.
package netmedical.addressbook;

public class AddressDTO {
  private int id;
  private String physicianNumber;
  private String firstName;
  private String surname;
  private String specialty;
  private String city;
  private String phone;
  private String fax;
  private boolean deleted;

  public int getId() {
    return id;
  }

  public String getPhysicianNumber() {
    return physicianNumber;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getSurname() {
    return surname;
  }

  public String getSpecialty() {
    return specialty;
  }

  public String getCity() {
    return city;
  }

  public String getPhone() {
    return phone;
  }

  public String getFax() {
    return fax;
  }

  public boolean isDeleted() {
    return deleted;
  }
}
