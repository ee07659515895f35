package ai.talsavan.pssuite.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.File;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class ChartReadTest {

  @Test
  void listPatientsGivesAllNumbersOrTheDoctorsActivePatients() throws Exception {
    StandIn standIn = new StandIn();
    // Without a provider, all four patient numbers come back in order.
    assertEquals("[1001,1002,1003,1004]", standIn.call("listPatients", "{\"userId\":7}").path("patNums").toString());
    // Provider 1 is doctor 11, whose patient 1004 is inactive.
    assertEquals("[1001,1003]",
        standIn.call("listPatients", "{\"userId\":7,\"providerId\":1}").path("patNums").toString());
  }

  @Test
  void readChartsExportsEachSectionOfTheChart() throws Exception {
    // The unknown 999 does not fail the request: the two known patients come back as charts and
    // 999 is listed under failed.
    JsonNode reply = new StandIn().call("readCharts", "{\"userId\":7,\"patNums\":[1001,1002,999]}");
    JsonNode chart = reply.at("/charts/0");
    assertEquals(2, reply.path("charts").size());
    assertEquals("Tremblay", chart.at("/demographics/surname").asText());
    assertEquals("Hypertension", chart.at("/problems/0/description").asText());
    assertEquals("401", chart.at("/problems/0/code").asText());
    assertEquals("2019-04", chart.at("/problems/0/startDate").asText());
    assertEquals("1975", chart.at("/pastHealth/0/resolvedDate").asText());
    assertEquals("Mother", chart.at("/familyHistory/0/relationship").asText());
    // The renewal has no name of its own and takes its parent's.
    assertEquals(Arrays.asList("Amlodipine", "Amlodipine"), StandIn.values(chart.path("treatments"), "name"));
    assertEquals("Oral", chart.at("/treatments/0/route").asText());
    assertEquals("FL2026-11", chart.at("/immunizations/0/lotNumber").asText());
    assertEquals("Severe", chart.at("/allergies/0/severity").asText());
    assertEquals("Allergy", chart.at("/allergies/0/reactionType").asText());
    assertEquals("Quit in 2010", chart.at("/riskFactors/0/notes").asText());
    assertEquals("Retired teacher, lives with her husband.", chart.path("personalHistory").asText());
    // Each measurement is its own entry, so two blood-pressure readings give two BP tags.
    assertEquals(Arrays.asList("Ht", "Wt", "BP", "BP"), StandIn.values(chart.path("vitals"), "tag"));
    // All note kinds share one list and are told apart by kind.
    assertEquals(Arrays.asList("progressNote", "progressNote", "letter", "pendingTest"),
        StandIn.values(chart.path("notes"), "kind"));
    // The stored line break survives the export.
    assertEquals("Hypertension follow-up\nBP 142/90, start amlodipine 5 mg.", chart.at("/notes/0/text").asText());
    assertEquals(7001, chart.at("/notes/0/transactionNumber").asInt());
    assertEquals("3000-01-01", chart.at("/notes/1/date").asText());
    JsonNode hemoglobin = chart.at("/labs/0/results/0");
    assertEquals("Hemoglobin", hemoglobin.path("testName").asText());
    assertEquals("HGB", hemoglobin.path("testNameReported").asText());
    assertEquals("120 - 160", hemoglobin.path("referenceText").asText());
    // Collection time arrives as a local ISO date-time with no zone.
    assertEquals("2026-12-12T07:45:00", hemoglobin.path("collectedAt").asText());
    assertEquals(Arrays.asList("8001", "8002"), StandIn.values(chart.path("attachments"), "id"));
    assertEquals("Echocardiogram: normal ejection fraction.", chart.at("/attachments/0/notes").asText());
    // The echocardiogram report has an attachment; only the X-ray report travels as text.
    assertEquals(Arrays.asList("3006"), StandIn.values(chart.path("reports"), "pieceId"));
    // Each failure names the patient number and a reason code.
    assertEquals("[{\"patNum\":999,\"error\":\"patient_not_found\"}]", reply.path("failed").toString());
    // A chart whose data holds no profile still arrives, with its note and empty profile sections.
    JsonNode bare = reply.at("/charts/1");
    assertEquals("Annual physical booked.", bare.at("/notes/0/text").asText());
    // The three arrays' text is joined so that one assertion checks all three are empty.
    assertEquals("[][][]", bare.path("treatments").toString() + bare.path("immunizations") + bare.path("allergies"));
  }

  @Test
  void readAttachmentsGivesInlineAndStreamedBytes() throws Exception {
    JsonNode reply = new StandIn().call("readAttachments", "{\"userId\":7,\"ids\":[8001,8002,9999]}");
    // The expected bytes are read straight from the data file, and both sides are compared as
    // base64 text, so inline and streamed attachments must both arrive unchanged.
    JsonNode stored = StandIn.JSON.readTree(new File("stubs/clinic.json")).at("/charts/0/attachments");
    assertEquals(StandIn.values(stored, "data"), StandIn.values(reply.path("attachments"), "content"));
    // Unknown attachment ids are listed as bare numbers, not objects.
    assertEquals("[9999]", reply.path("failed").toString());
  }

  @Test
  void readNoteHistoryNamesTheParticipantsByTheirInitials() throws Exception {
    JsonNode participants = new StandIn()
        .call("readNoteHistory", "{\"userId\":7,\"patNum\":1001,\"transactionNumbers\":[7001]}")
        .at("/histories/0/participants");
    assertEquals(Arrays.asList("AM", "XY"), StandIn.values(participants, "initials"));
    assertEquals("Ada", participants.at("/0/firstName").asText());
    // Billing numbers stay text, so the leading zero is kept.
    assertEquals("012345", participants.at("/0/billingNumber").asText());
    assertEquals("2026-12-14T10:05:00", participants.at("/1/at").asText());
    // A participant without a first name has no firstName field at all, rather than a null one.
    assertFalse(participants.get(1).has("firstName"));
  }

  @Test
  void attachmentsPastTheSizeLimitsAreNotSent() throws Exception {
    StandIn standIn = new StandIn(clinic -> {
      ArrayNode attachments = (ArrayNode) clinic.at("/charts/0/attachments");
      // One attachment of 25 MiB plus a byte is reported as tooLarge. Of the two 7 MiB ones below,
      // only the first is sent and the second is reported as notFetched.
      attachments.addObject().put("id", 8101).put("data", new byte[25 * 1024 * 1024 + 1]).put("streamed", true);
      attachments.addObject().put("id", 8102).put("data", new byte[7 * 1024 * 1024]);
      attachments.addObject().put("id", 8103).put("data", new byte[7 * 1024 * 1024]);
    });
    JsonNode reply = standIn.call("readAttachments", "{\"userId\":7,\"ids\":[8101,8102,8103]}");
    assertEquals("[8101]", reply.path("tooLarge").toString());
    assertEquals(Arrays.asList("8102"), StandIn.values(reply.path("attachments"), "id"));
    assertEquals("[8103]", reply.path("notFetched").toString());
  }

  @Test
  void chartReadsRefuseBadRequestsAndProviders() throws Exception {
    StandIn standIn = new StandIn();
    // An empty list and a nine-number list are both refused.
    assertEquals("bad_request", standIn.error("readCharts", "{\"userId\":7,\"patNums\":[]}"));
    assertEquals("bad_request", standIn.error("readCharts", "{\"userId\":7,\"patNums\":[1,2,3,4,5,6,7,8,9]}"));
    assertEquals("bad_request", standIn.error("readAttachments", "{\"userId\":7,\"ids\":[]}"));
    assertEquals("bad_request",
        standIn.error("readNoteHistory", "{\"userId\":7,\"patNum\":1001,\"transactionNumbers\":[]}"));
    assertEquals("unknown_provider", standIn.error("listPatients", "{\"userId\":7,\"providerId\":99}"));
    // The signed-in user is 7 (see the hello test), so a request made as user 8 is refused.
    assertEquals("source_user_changed", standIn.error("readCharts", "{\"userId\":8,\"patNums\":[1001]}"));
    assertEquals("sensitive_machine", new StandIn(clinic -> clinic.put("sensitiveMachine", true))
        .error("readCharts", "{\"userId\":7,\"patNums\":[1001]}"));
    // Setting the second provider's docID to 0 makes provider 2, named in the call, have no
    // doctor.
    assertEquals("provider_without_doctor", new StandIn(clinic -> ((ObjectNode) clinic.at("/providers/1"))
        .put("docID", 0)).error("listPatients", "{\"userId\":7,\"providerId\":2}"));
  }
}
