/*
 * Test helper that starts the adapter the way the launcher does. It loads the clinic data file as
 * a Jackson tree, lets the test edit it, writes it to a temporary file and starts the adapter on
 * that file through Launcher.start. call then passes an operation and body to Adapter.apply and
 * parses the reply.
 */
package ai.talsavan.pssuite.adapter;

import ai.talsavan.pssuite.stubs.Launcher;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

// Starts the adapter as the launcher does, on stubs/clinic.json as a test changes it.
final class StandIn {
  static final ObjectMapper JSON = new ObjectMapper();

  private final Adapter adapter;

  StandIn(Consumer<ObjectNode> change) throws IOException {
    ObjectNode clinic = (ObjectNode) JSON.readTree(new File("stubs/clinic.json"));
    change.accept(clinic);
    Path data = Files.createTempFile("clinic", ".json");
    try {
      JSON.writeValue(data.toFile(), clinic);
      adapter = Launcher.start(data);
    } finally {
      // The file is deleted as soon as start returns or throws, so the adapter must not read it
      // again later.
      Files.delete(data);
    }
  }

  StandIn() throws IOException {
    this(clinic -> { });
  }

  JsonNode call(String operation, String body) throws IOException {
    return JSON.readTree(adapter.apply(operation, body));
  }

  // The one field of each item, as text.
  static List<String> values(JsonNode items, String field) {
    List<String> values = new ArrayList<>();
    for (JsonNode item : items) values.add(item.path(field).asText());
    return values;
  }

  String error(String operation, String body) throws IOException {
    // Gives null when the reply has no error field, because the path is missing and asText falls
    // back to the default.
    return call(operation, body).path("error").asText(null);
  }
}
