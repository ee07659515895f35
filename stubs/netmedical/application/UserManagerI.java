// Stand-in for the host's user manager interface.
package netmedical.application;

import netmedical.users.User;

public interface UserManagerI {
  // Null when no user of the clinic has those initials.
  User getUserByInitials(String initials);
}
