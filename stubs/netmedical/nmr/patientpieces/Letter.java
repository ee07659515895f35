// Stand-in for the host's Letter, a note piece.
package netmedical.nmr.patientpieces;

import netmedical.nmr.PatientNote;

public class Letter extends PatientNote {
}
