// Stand-in for the host's Allergy. Severity and reaction type are numbers with a text for each.
package netmedical.nmr.allergies;

import netmedical.util.NmFixedDate;

public class Allergy {
  private static final String[] SEVERITIES = {null, "Mild", "Moderate", "Severe"};
  private static final String[] REACTION_TYPES = {null, "Allergy", "Intolerance", "Side effect"};

  private String name;
  private int severity;
  private int reactionType;
  private NmFixedDate originalReactionDate;

  public String getName() {
    return name;
  }

  public int getSeverity() {
    return severity;
  }

  public int getReactionType() {
    return reactionType;
  }

  public NmFixedDate getOriginalReactionDate() {
    return originalReactionDate;
  }

  // Null for a number with no text.
  public static String getSeverityText(int severity) {
    return severity > 0 && severity < SEVERITIES.length ? SEVERITIES[severity] : null;
  }

  public static String getReactionTypeText(int reactionType) {
    return reactionType > 0 && reactionType < REACTION_TYPES.length ? REACTION_TYPES[reactionType] : null;
  }
}
