// Stand-in for the host's FamilyHistoryHealthProblem, a problem of a family member.
package netmedical.nmr.healthProblems;

public class FamilyHistoryHealthProblem extends HealthProblem {
  private String familyMember;

  public String getFamilyMember() {
    return familyMember;
  }
}
