// Stand-in for the host's ListDataFilter, which narrows the list data of profile text.
package netmedical.nmr.util;

public class ListDataFilter {
}
