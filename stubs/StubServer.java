// Stand-in for the three servers the app calls, which can't be had here: the build service
// (app-service.example), the update server (updates.example) and the speech-to-text server
// (voicehub.example). One HTTPS server on 127.0.0.1:443 answers for all three by Host header.
// Start it with `java stubs/StubServer.java` from the project folder; on first start it makes a
// self-signed certificate for the three names (stubs/server.p12) and a trust store holding it
// (stubs/trust.p12, password novastub), and the release's APK named in stubs/release/version.json.
// Speech is transcribed by Debian's faad, sox and pocketsphinx_continuous (pocketsphinx-en-us).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {
  static final String PASS = "novastub";
  static final File DIR = new File("stubs"), RELEASE = new File(DIR, "release");
  /** Build job id -> status; a PUT to a job's path makes or changes it. */
  static final Map<String, String> jobs = new ConcurrentHashMap<>();
  /** A release put to /api/app/version replaces version.json until the server stops. */
  static volatile byte[] release;

  public static void main(String[] args) throws Exception {
    File keys = new File(DIR, "server.p12"), trust = new File(DIR, "trust.p12");
    if (!keys.exists() || !trust.exists()) {
      keys.delete(); trust.delete();
      File cert = new File(DIR, "server.crt");
      keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
          "-dname", "CN=nova-stub", "-ext", "SAN=dns:app-service.example,dns:updates.example,dns:voicehub.example",
          "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", PASS);
      keytool("-exportcert", "-alias", "stub", "-keystore", keys.getPath(), "-storepass", PASS, "-file", cert.getPath());
      keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.getPath(),
          "-keystore", trust.getPath(), "-storetype", "PKCS12", "-storepass", PASS);
      cert.delete();
    }
    Matcher apk = Pattern.compile("/download/([^\"/]+\\.apk)").matcher(
        new String(Files.readAllBytes(new File(RELEASE, "version.json").toPath()), StandardCharsets.UTF_8));
    if (apk.find() && !new File(RELEASE, apk.group(1)).exists()) {
      byte[] body = new byte[150_000];
      new java.util.Random(7).nextBytes(body);
      Files.write(new File(RELEASE, apk.group(1)).toPath(), body);
    }

    KeyStore ks = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(keys)) { ks.load(in, PASS.toCharArray()); }
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(ks, PASS.toCharArray());
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(kmf.getKeyManagers(), null, null);

    HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 443), 16);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", StubServer::handle);
    server.start();
    System.out.println("stub server ready");
  }

  static void keytool(String... args) throws Exception {
    String[] cmd = new String[args.length + 1];
    cmd[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
    System.arraycopy(args, 0, cmd, 1, args.length);
    run(cmd);
  }

  static void handle(HttpExchange x) throws java.io.IOException {
    String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
    String path = x.getRequestURI().getPath(), method = x.getRequestMethod();
    byte[] in = x.getRequestBody().readAllBytes();
    try {
      if (host.equals("app-service.example") && path.startsWith("/api/build/job/")) {
        String id = path.substring("/api/build/job/".length());
        if (method.equals("PUT") || method.equals("POST")) {
          Matcher m = Pattern.compile("\"status\"\\s*:\\s*\"([^\"]*)\"").matcher(new String(in, StandardCharsets.UTF_8));
          if (!m.find()) { send(x, 400, "{\"error\":\"status missing\"}"); return; }
          jobs.put(id, m.group(1));
        }
        String status = jobs.get(id);
        if (status == null) send(x, 404, "{\"error\":\"no such job\"}");
        else send(x, 200, "{\"id\":\"" + id + "\",\"status\":\"" + status + "\"}");
      } else if (host.equals("updates.example") && path.equals("/api/app/version")) {
        if (method.equals("PUT")) release = in;
        send(x, 200, release != null ? release : Files.readAllBytes(new File(RELEASE, "version.json").toPath()));
      } else if (host.equals("updates.example") && path.matches("/download/[^/]+\\.apk")) {
        File f = new File(RELEASE, path.substring("/download/".length()));
        if (f.exists()) send(x, 200, Files.readAllBytes(f.toPath()));
        else send(x, 404, "not found");
      } else if (host.equals("voicehub.example") && path.equals("/lite/api/stt") && method.equals("POST")) {
        String text = transcribe(in).replace("\\", "\\\\").replace("\"", "\\\"");
        send(x, 200, "{\"text\":\"" + text + "\"}");
      } else {
        send(x, 404, "not found");
      }
    } catch (Exception e) {
      send(x, 500, String.valueOf(e));
    }
  }

  /**
   * AAC (ADTS) to words: faad decodes it, sox makes the 16 kHz mono 16-bit WAV that
   * pocketsphinx_continuous takes, and that prints the words. A failing step throws.
   */
  static String transcribe(byte[] aac) throws Exception {
    File dir = Files.createTempDirectory("nova_stt").toFile();
    File in = new File(dir, "in.aac"), decoded = new File(dir, "decoded.wav"), pcm = new File(dir, "pcm.wav");
    try {
      Files.write(in.toPath(), aac);
      run("faad", "-q", "-o", decoded.getPath(), in.getPath());
      run("sox", decoded.getPath(), "-r", "16000", "-c", "1", "-b", "16", pcm.getPath());
      return run("pocketsphinx_continuous", "-infile", pcm.getPath(), "-logfn", "/dev/null").trim().replaceAll("\\s+", " ");
    } finally {
      for (File f : dir.listFiles()) f.delete();
      dir.delete();
    }
  }

  /** Runs a command and gives what it printed; a failing exit status throws. */
  static String run(String... cmd) throws Exception {
    Process p = new ProcessBuilder(cmd).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    if (p.waitFor() != 0) throw new IllegalStateException(cmd[0] + " failed");
    return out;
  }

  static void send(HttpExchange x, int code, String body) throws java.io.IOException {
    send(x, code, body.getBytes(StandardCharsets.UTF_8));
  }

  static void send(HttpExchange x, int code, byte[] body) throws java.io.IOException {
    x.sendResponseHeaders(code, body.length);
    x.getResponseBody().write(body);
    x.close();
  }
}
