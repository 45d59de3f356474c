/*
 * Stand-in for the phone that hosts the app: the start. It starts the hub stand-in (stubs.hub.HubStub)
 * and the web stand-in (stubs.web.WebStub on localhost, data in target/webstub) on this machine
 * unless told not to (-Dhost.hub=false, -Dhost.web=false: then they run elsewhere on this machine,
 * with the same hub settings, and -Dralrotor.urlstore names the URL store), points the app's
 * settings at them (hub address: hub.host; URL store: ralrotor.urlstore; internet check:
 * ralrotor.connectivitycheck), trusts the web stand-in's
 * certificate, and runs the phone (Phone, under Robolectric) with the commands of the file named by
 * the first argument, else of standard input. In a JVM without the app's native code (target/native) on
 * its library path, as Maven's, it runs itself in a JVM of its own that has it.
 *   mvn -B -q test-compile exec:java [-Dexec.args=FILE]     (the pom names this class and the test class path)
 */
package stubs.host;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

import javax.net.ssl.HttpsURLConnection;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

import stubs.hub.HubStub;
import stubs.web.WebStub;

public class AppHost {
  public static void main(String[] args) throws Exception {
    File lib = new File("target/native");  // the app's native code, which loads only from the JVM's library path
    boolean found = false;
    for (String dir : System.getProperty("java.library.path", "").split(File.pathSeparator)) {
      found |= new File(dir).getAbsoluteFile().equals(lib.getAbsoluteFile());
    }
    if (lib.isDirectory() && !found) System.exit(relaunch(args, lib));
    if (args.length > 0) System.setProperty("host.script", args[0]);
    System.setProperty("robolectric.usePreinstrumentedJars", System.getProperty("robolectric.usePreinstrumentedJars", "false"));
    System.setProperty("robolectric.bindRealServices", "true");
    PrintStream err = System.err;  // without Robolectric's report of every broadcast it sends, nor the JVM's of the phone's SecurityManager
    System.setErr(new PrintStream(new OutputStream() {
      private final ByteArrayOutputStream line = new ByteArrayOutputStream();

      @Override public synchronized void write(int b) {
        if (b != '\n') {
          line.write(b);
        } else {
          if (!line.toString().matches("Intent = Intent \\{.*|WARNING: .*(System|stubs\\.host\\.Phone).*")) err.println(line);
          line.reset();
        }
      }
    }, true));
    startHub();
    startWeb(new File(System.getProperty("host.web.dir", "target/webstub")));
    Result result = JUnitCore.runClasses(Phone.class);
    result.getFailures().forEach(f -> {
      System.out.println("host: the phone failed: " + f.getMessage());
      f.getException().printStackTrace(System.out);
    });
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  /**
   * Starts the hub stand-in (unless -Dhost.hub=false) on the first of these addresses it can bind
   * (none: the hub.address setting) and points the app's hub address (hub.host) at it.
   */
  public static HubStub startHub(String... addresses) throws Exception {
    for (int i = 0; ; i++) {
      if (i < addresses.length) System.setProperty("hub.address", addresses[i]);
      HubStub hub = new HubStub();
      try {
        if (!"false".equals(System.getProperty("host.hub"))) hub.start();
        System.setProperty("hub.host", hub.address);
        return hub;
      } catch (Exception e) {
        if (i + 1 >= addresses.length) throw e;
        try {
          hub.stop();  // the ports it bound before the one in use
        } catch (RuntimeException ignored) {
        }
      }
    }
  }

  /**
   * Starts the web stand-in (unless -Dhost.web=false) with its data in dir, points the app's URL
   * store and internet check at it and trusts its certificate; null when it runs elsewhere.
   */
  public static WebStub startWeb(File dir) throws Exception {
    WebStub web = null;
    if (!"false".equals(System.getProperty("host.web"))) {
      web = WebStub.start("localhost", 0, dir);
      System.setProperty("ralrotor.urlstore", web.getBaseUrl());
      System.setProperty("ralrotor.connectivitycheck", web.getBaseUrl() + "/generate_204");
    }
    HttpsURLConnection.setDefaultSSLSocketFactory(WebStub.sslContext().getSocketFactory());
    return web;
  }

  /** Runs the host in a JVM of its own with the native code on its library path (fixed when a JVM starts, as in Maven's). */
  private static int relaunch(String[] args, File lib) throws Exception {
    List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-Xmx3g", "-Djava.library.path=" + lib.getAbsolutePath()));
    for (String key : System.getProperties().stringPropertyNames()) {
      if (key.matches("(hub|host|robolectric|ralrotor|webstub)\\..*")) command.add("-D" + key + "=" + System.getProperty(key));
    }
    StringJoiner classPath = new StringJoiner(File.pathSeparator);
    if (AppHost.class.getClassLoader() instanceof URLClassLoader) {
      for (URL url : ((URLClassLoader) AppHost.class.getClassLoader()).getURLs()) classPath.add(Paths.get(url.toURI()).toString());
    } else {
      classPath.add(System.getProperty("java.class.path"));
    }
    command.addAll(List.of("-cp", classPath.toString(), AppHost.class.getName()));
    command.addAll(Arrays.asList(args));
    return new ProcessBuilder(command).inheritIO().start().waitFor();
  }
}
