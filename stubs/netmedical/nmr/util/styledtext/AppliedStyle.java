// Stand-in for the host's AppliedStyle: one style with its value over the span [start, end).
package netmedical.nmr.util.styledtext;

public class AppliedStyle {
  public static final String kBold = "bold";
  public static final String kItalic = "italic";

  private int start;
  private int end;
  private String style;
  private Object value;

  public AppliedStyle(int start, int end, String style, Object value) {
    this.start = start;
    this.end = end;
    this.style = style;
    this.value = value;
  }
}
