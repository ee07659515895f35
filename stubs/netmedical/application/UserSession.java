// Stand-in for the host's UserSession: the signed-in user comes from the clinic data file.
package netmedical.application;

import ai.talsavan.pssuite.stubs.Clinic;
import netmedical.users.User;

public class UserSession {

  // Null when the data names no signed-in user.
  public static User getUser() {
    Clinic clinic = Clinic.current();
    for (User user : clinic.users) {
      if (clinic.sessionUserId != null && user.getID() == clinic.sessionUserId) return user;
    }
    return null;
  }
}
