// Stand-in for the host's StyledText: text with the styles applied to its spans.
package netmedical.nmr.util.styledtext;

import java.util.List;

public class StyledText {
  private String text;
  private List<?> styles;

  // For the clinic data file.
  private StyledText() {
  }

  public StyledText(String text, List<?> styles) {
    this.text = text;
    this.styles = styles;
  }

  public String getText() {
    return text;
  }
}
