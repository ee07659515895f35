// Stand-in for the host's UserManager: finds the clinic data file's users.
package netmedical.application;

import ai.talsavan.pssuite.stubs.Clinic;
import netmedical.users.User;

public class UserManager implements UserManagerI {
  private static final UserManager MANAGER = new UserManager();

  public static UserManagerI manager() {
    return MANAGER;
  }

  @Override
  public User getUserByInitials(String initials) {
    for (User user : Clinic.current().users) {
      if (initials.equals(user.getInitials())) return user;
    }
    return null;
  }
}
