// Stand-in for the host's AbstractDTO: the id of a stored record.
package com.terida.netmedical.dto;

public abstract class AbstractDTO {
  private int id;

  public int getIdAsInt() {
    return id;
  }

  // The stand-in clinic gives a record its id when it stores it.
  public void setId(int id) {
    this.id = id;
  }
}
