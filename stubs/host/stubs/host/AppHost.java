/*
 * Stand-in for the phone that hosts the app: the start. It starts the hub stand-in (stubs.hub.HubStub)
 * and the web stand-in (stubs.web.WebStub on localhost, data in target/webstub) on this machine
 * unless told not to (-Dhost.hub=false, -Dhost.web=false: then they run elsewhere on this machine,
 * with the same hub settings, and -Dralrotor.urlstore names the URL store), points the app's
 * settings at them (hub address: hub.host; URL store: ralrotor.urlstore; internet check:
 * ralrotor.connectivitycheck), trusts the web stand-in's
 * certificate, and runs the phone (Phone, under Robolectric) with the commands of the file named by
 * the first argument, else of standard input.
 *   mvn -B -q test-compile exec:java [-Dexec.args=FILE]     (the pom names this class and the test class path)
 */
package stubs.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;

import javax.net.ssl.HttpsURLConnection;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import stubs.hub.HubStub;
import stubs.web.WebStub;

public class AppHost {
  public static void main(String[] args) throws Exception {
    if (args.length > 0) System.setProperty("host.script", args[0]);
    System.setProperty("robolectric.usePreinstrumentedJars", System.getProperty("robolectric.usePreinstrumentedJars", "false"));
    System.setProperty("robolectric.bindRealServices", "true");
    PrintStream err = System.err;  // without Robolectric's report of every broadcast it sends
    System.setErr(new PrintStream(new OutputStream() {
      private final ByteArrayOutputStream line = new ByteArrayOutputStream();

      @Override public synchronized void write(int b) {
        if (b != '\n') {
          line.write(b);
        } else {
          if (!line.toString().startsWith("Intent = Intent {")) err.println(line);
          line.reset();
        }
      }
    }, true));
    HubStub hub = new HubStub();
    if (!"false".equals(System.getProperty("host.hub"))) hub.start();
    System.setProperty("hub.host", hub.address);
    if (!"false".equals(System.getProperty("host.web"))) {
      WebStub web = WebStub.start("localhost", 0, new File(System.getProperty("host.web.dir", "target/webstub")));
      System.setProperty("ralrotor.urlstore", web.getBaseUrl());
      System.setProperty("ralrotor.connectivitycheck", web.getBaseUrl() + "/generate_204");
    }
    HttpsURLConnection.setDefaultSSLSocketFactory(WebStub.sslContext().getSocketFactory());
    Result result = JUnitCore.runClasses(Phone.class);
    result.getFailures().forEach(f -> {
      System.out.println("host: the phone failed: " + f.getMessage());
      f.getException().printStackTrace(System.out);
    });
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}
