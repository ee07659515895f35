// Stand-in for the host's LabTestNameType, which form of a lab test's name to give.
package netmedical.nmr.ui.lab;

public enum LabTestNameType {
  AS_RECEIVED
}
