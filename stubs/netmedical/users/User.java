// Stand-in for the host's User, one of the clinic data file's users.
package netmedical.users;

public class User {
  private int id;
  private String firstName;
  private String surname;
  private boolean doctor;
  private boolean administrator;
  private boolean active;
  private boolean canWrite;
  private boolean canEditNotes;
  private String initials;
  private String physNum;

  public int getID() {
    return id;
  }

  public String getFirstName() {
    return firstName;
  }

  public String getSurname() {
    return surname;
  }

  public boolean isDoctor() {
    return doctor;
  }

  public boolean isAdministratorAuthority() {
    return administrator;
  }

  public boolean isActive() {
    return active;
  }

  public boolean canWrite() {
    return canWrite;
  }

  public boolean canEditNotes() {
    return canEditNotes;
  }

  public String getInitials() {
    return initials;
  }

  public String getPhysNum() {
    return physNum;
  }
}
