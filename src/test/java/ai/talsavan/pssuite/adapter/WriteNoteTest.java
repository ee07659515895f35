package ai.talsavan.pssuite.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ai.talsavan.pssuite.stubs.Clinic;
import com.fasterxml.jackson.databind.JsonNode;
import java.util.List;
import netmedical.nmr.PatientNote;
import netmedical.nmr.PatientPiece;
import org.junit.jupiter.api.Test;

class WriteNoteTest {
  /**
   * A prefix plus a lowercase UUID; the upper-cased form is refused as bad_request.
   */
  private static final String XREF = "talsavan:0f8c2f3a-5b1e-4c7d-9a2b-6d4e8f1a2b3c";

  private static String note(int userId, int patNum, String text, String xref, String styles) {
    // Built by concatenation with no escaping, so text and xref must not hold quotes or
    // backslashes. styles is raw JSON and is left out when null.
    return "{\"userId\":" + userId + ",\"patNum\":" + patNum + ",\"text\":\"" + text + "\",\"xref\":\""
        + xref + "\"" + (styles == null ? "" : ",\"styles\":" + styles) + "}";
  }

  private static List<PatientPiece> pieces(int patNum) {
    // RmiReadPatient answers with a copy holding its own piece list, so reading here leaves the
    // clinic as it is.
    return Clinic.current().RmiReadPatient(patNum).getPatient().getPieces();
  }

  // The stored note as the clinic holds it, its own fields by name.
  private static JsonNode stored(int patNum, String xref) {
    for (PatientPiece piece : pieces(patNum)) {
      if (piece instanceof PatientNote && xref.equals(((PatientNote) piece).getExternalXRefId())) {
        // Uses Clinic.MAPPER, whose field visibility gives the note's fields under their own
        // names.
        return Clinic.MAPPER.valueToTree(piece);
      }
    }
    // Null when no note carries this xref.
    return null;
  }

  @Test
  void writeNoteStoresANewNoteOnTheChart() throws Exception {
    // Patient 1001's chart window is open but hidden, which does not block the write.
    JsonNode reply = new StandIn().call("writeNote", note(7, 1001, "Called about results.", XREF, null));
    assertEquals("done", reply.path("result").asText());
    assertFalse(reply.path("existing").asBoolean());
    JsonNode note = stored(1001, XREF);
    // The reply's noteId is the id the clinic assigned when the note was saved.
    assertEquals(reply.path("noteId").asInt(), note.path("id").asInt());
    assertEquals("Called about results.", note.path("noteText").asText());
    assertEquals("AM", note.path("doctorInitials").asText());
  }

  @Test
  void aRepeatedXrefAnswersTheStoredNoteAndWritesNothing() throws Exception {
    StandIn standIn = new StandIn();
    JsonNode first = standIn.call("writeNote", note(7, 1001, "Called.", XREF, null));
    int count = pieces(1001).size();
    JsonNode again = standIn.call("writeNote", note(7, 1001, "Called again.", XREF, null));
    assertEquals(first.path("noteId").asInt(), again.path("noteId").asInt());
    assertTrue(again.path("existing").asBoolean());
    // The piece count is unchanged, so the repeated write stored nothing.
    assertEquals(count, pieces(1001).size());
  }

  @Test
  void stylesAreAppliedOnlyWhenEverySpanIsValid() throws Exception {
    StandIn standIn = new StandIn();
    standIn.call("writeNote", note(7, 1001, "Hello world", XREF,
        "[{\"style\":\"bold\",\"start\":0,\"end\":5},{\"style\":\"italic\",\"start\":6,\"end\":11}]"));
    JsonNode styles = stored(1001, XREF).at("/styledText/styles");
    assertEquals(2, styles.size());
    assertEquals("bold", styles.at("/0/style").asText());
    assertEquals(5, styles.at("/0/end").asInt());
    assertEquals("italic", styles.at("/1/style").asText());
    // A different xref, so this write makes a new note rather than answering the first.
    String plain = XREF.replace("0f8c", "1f8c");
    standIn.call("writeNote", note(7, 1001, "Hello world", plain,
        "[{\"style\":\"bold\",\"start\":0,\"end\":5},{\"style\":\"italic\",\"start\":6,\"end\":12}]"));
    assertTrue(stored(1001, plain).path("styledText").isNull());
  }

  @Test
  void writeNoteRefusesAndWritesNothing() throws Exception {
    StandIn standIn = new StandIn();
    // Text of only spaces counts as empty.
    assertEquals("bad_request", standIn.error("writeNote", note(7, 1001, "  ", XREF, null)));
    assertEquals("bad_request", standIn.error("writeNote", note(7, 1001, "x", XREF.toUpperCase(), null)));
    assertEquals("bad_request", standIn.error("writeNote", note(0, 1001, "x", XREF, null)));
    assertEquals("source_user_changed", standIn.error("writeNote", note(8, 1001, "x", XREF, null)));
    // An open chart is answered as a result, not as an error.
    assertEquals("chart_open", standIn.call("writeNote", note(7, 1002, "x", XREF, null)).path("result").asText());
    assertEquals("wrong_patient", standIn.error("writeNote", note(7, 999, "x", XREF, null)));
    // Patient 1003 cannot be checked out.
    assertEquals("checkout_conflict", standIn.error("writeNote", note(7, 1003, "x", XREF, null)));
    // Patient 1002 still has only one piece, so none of the refusals wrote anything.
    assertEquals(1, pieces(1002).size());
    // Ben may write but not edit notes.
    assertEquals("not_permitted", new StandIn(clinic -> clinic.put("sessionUserId", 8))
        .error("writeNote", note(8, 1001, "x", XREF, null)));
  }
}
