// Does the part of the program that loads the adapter into the host: loads the clinic data file
// into the stand-in host, builds the adapter on this JVM's Instrumentation, then answers one
// request a line from standard input ("hello {}": the operation, a space, the JSON body).
package ai.talsavan.pssuite.stubs;

import ai.talsavan.pssuite.adapter.Adapter;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import net.bytebuddy.agent.ByteBuddyAgent;
import netmedical.shared.access.AccessProvider;

public class Launcher {

  public static void main(String[] args) throws IOException {
    Adapter adapter = start(Paths.get(args[0]));
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line = in.readLine(); line != null; line = in.readLine()) {
      int space = line.indexOf(' ');
      System.out.println(space < 0 ? adapter.apply(line, "")
          : adapter.apply(line.substring(0, space), line.substring(space + 1)));
    }
  }

  public static Adapter start(Path data) throws IOException {
    Clinic.load(data);
    // The adapter takes the host's class loader from this class, so it must be loaded first.
    AccessProvider.access();
    return new Adapter(ByteBuddyAgent.install());
  }
}
