package ai.talsavan.pssuite.adapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class ScheduleAndPatientsTest {

  @Test
  void helloGreetsTheSignedInUserOfTheClinic() throws Exception {
    JsonNode hello = new StandIn().call("hello", "{}");
    assertEquals(7, hello.path("user").path("id").asInt());
    assertEquals("Moreau", hello.path("user").path("surname").asText());
    assertEquals("Riverside Family Practice", hello.path("clinic").path("siteName").asText());
    // Every member the adapter names resolves on the stand-in.
    assertEquals(10, hello.path("capabilities").size());
    // Every capability must be true; its key is the failure message, so a failure names the
    // member.
    hello.path("capabilities").fields().forEachRemaining(
        capability -> assertTrue(capability.getValue().asBoolean(), capability.getKey()));
  }

  @Test
  void readProvidersGivesEveryScheduleProvider() throws Exception {
    JsonNode providers = new StandIn().call("read", "{\"queue\":\"providers\"}");
    assertEquals(2, providers.path("count").asInt());
    assertEquals(Arrays.asList("Dr. Ada Moreau", "Dr. Lina Haddad"), StandIn.values(providers.path("records"), "name"));
  }

  @Test
  void readAppointmentsGivesOnlyTheRangeWithFingerprints() throws Exception {
    JsonNode appointments = new StandIn().call("read",
        "{\"queue\":\"appointments\",\"start\":\"2026-12-14\",\"end\":\"2026-12-15\"}");
    // The range includes both ends, so the 14th and the 15th give three appointments.
    assertEquals(Arrays.asList("501", "502", "503"), StandIn.values(appointments.path("records"), "id"));
    // An embedded quote and a line break survive both writing and reading.
    assertEquals("Fasting since \"midnight\"\nbring the list", appointments.at("/records/1/comments").asText());
    for (JsonNode record : appointments.path("records")) {
      // The fingerprint is taken out first, because it covers the record without itself.
      String fingerprint = ((ObjectNode) record).remove("fingerprint").asText();
      // Jackson writes the remaining fields compactly in their order, so the hash matches only if
      // the adapter's Json.stringify produced the same text from the same fields.
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest(StandIn.JSON.writeValueAsString(record).getBytes(StandardCharsets.UTF_8));
      StringBuilder hex = new StringBuilder();
      // Masking turns the signed byte into 0 to 255, so -1 prints as ff.
      for (byte piece : digest) hex.append(String.format("%02x", piece & 0xff));
      assertEquals(hex.toString(), fingerprint);
    }
  }

  @Test
  void readScheduleBlocksGivesTheRangesBlocks() throws Exception {
    JsonNode blocks = new StandIn().call("read",
        "{\"queue\":\"scheduleBlocks\",\"start\":\"2026-12-15\",\"end\":\"2026-12-15\"}");
    assertEquals(Arrays.asList("602"), StandIn.values(blocks.path("records"), "id"));
    assertEquals("Hospital rounds", blocks.at("/records/0/text").asText());
  }

  @Test
  void readPatientsLoadsOnlyPatientsOfAnAppointmentRead() throws Exception {
    StandIn standIn = new StandIn();
    // This read is what lets its patients be loaded later.
    standIn.call("read", "{\"queue\":\"appointments\",\"start\":\"2026-12-14\",\"end\":\"2026-12-14\"}");
    // 1003 has an appointment too, but on a day that was not read.
    JsonNode patients = standIn.call("read", "{\"queue\":\"patients\",\"ids\":[1001,1003,\"1002\"]}");
    assertEquals(Arrays.asList("Tremblay"), StandIn.values(patients.path("records"), "surname"));
    // Two of the three ids are rejected: 1003 and the quoted "1002".
    assertEquals(2, patients.path("rejected").asInt());
  }

  @Test
  void readAddressBookGivesEntriesWithAPhysicianNumber() throws Exception {
    JsonNode book = new StandIn().call("readAddressBook", "{\"userId\":7}");
    assertEquals(Arrays.asList("123456", "654321"), StandIn.values(book.path("records"), "billingNumber"));
  }

  @Test
  void requestsOfTheWrongShapeAreRefused() throws Exception {
    StandIn standIn = new StandIn();
    // JSON escapes are read: this is the providers queue.
    assertEquals(2, standIn.call("read", "{\"queue\":\"provid\\u0065rs\"}").path("count").asInt());
    // In order: a top-level array, an empty body, trailing text, a missing value and single
    // quotes. Each fails parsing, and the body is the failure message.
    for (String body : new String[] {"[]", "", "{\"queue\":1} x", "{\"queue\":}", "{'a':1}"}) {
      assertEquals("bad_request", standIn.error("hello", body), body);
    }
    assertEquals("unknown_op", standIn.error("launch", "{}"));
    assertEquals("unknown_queue", standIn.error("read", "{\"queue\":\"invoices\"}"));
    // End before start is refused.
    assertEquals("bad_range", standIn.error("read",
        "{\"queue\":\"appointments\",\"start\":\"2026-12-15\",\"end\":\"2026-12-14\"}"));
    // A range from the first of December to the first of January is refused too.
    assertEquals("bad_range", standIn.error("read",
        "{\"queue\":\"scheduleBlocks\",\"start\":\"2026-12-01\",\"end\":\"2027-01-01\"}"));
    assertEquals("source_user_changed", standIn.error("readAddressBook", "{\"userId\":8}"));
  }

  @Test
  void theClinicsStateRefusesReads() throws Exception {
    String appointments = "{\"queue\":\"appointments\",\"start\":\"2026-12-14\",\"end\":\"2026-12-14\"}";
    assertEquals("no_session", new StandIn(clinic -> clinic.putNull("sessionUserId")).error("hello", "{}"));
    // An empty feature list means the schedule is off.
    assertEquals("schedule_disabled",
        new StandIn(clinic -> clinic.putArray("features")).error("read", appointments));
    StandIn sensitive = new StandIn(clinic -> clinic.put("sensitiveMachine", true));
    assertEquals("sensitive_machine", sensitive.error("read", appointments));
    // The sensitive-machine refusal comes even for an empty id list.
    assertEquals("sensitive_machine", sensitive.error("read", "{\"queue\":\"patients\",\"ids\":[]}"));
  }
}
