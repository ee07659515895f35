// Stand-in for the host's PendingTestPiece, a note piece for a test not yet resulted.
package netmedical.nmr.pendingtests;

import netmedical.nmr.PatientNote;

public class PendingTestPiece extends PatientNote {
}
