/*
 * Stand-in for the two servers the app talks to, which can't be had here: the signage host that
 * serves the playlist JSON and the media files, and the report server that takes heartbeat and
 * playback reports. It is run beside the app by build/run-app.sh; the app itself never starts it.
 *
 *   java -cp target/classes com.allalin.signage.standin.SignageServerStandIn MEDIA_DIR HTTP_PORT [KEYSTORE PASSWORD]
 *
 * GET  /p/<code>/items          the playlist of MEDIA_DIR, whose folder name is the only code; 404 otherwise
 * GET  /media/<file>            a file of MEDIA_DIR, with its Content-Length
 * POST /api/v1/heartbeat/report/, /api/v1/playback/report/   printed, answered 200
 * The reports are also taken with TLS on 127.0.0.1:443 when a PKCS12 KEYSTORE is given.
 */
package com.allalin.signage.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class SignageServerStandIn {
  private static final Map<String, String> TYPES = Map.of(
      "png", "image/png", "jpg", "image/jpg", "jpeg", "image/jpeg", "gif", "image/gif",
      "mp4", "video/mp4", "mkv", "video/x-matroska", "avi", "video/x-msvideo", "html", "text/html");

  private final File mediaDir;
  private final int port;

  SignageServerStandIn(File mediaDir, int port) {
    this.mediaDir = mediaDir;
    this.port = port;
  }

  public static void main(String[] args) throws Exception {
    SignageServerStandIn standIn = new SignageServerStandIn(new File(args[0]), Integer.parseInt(args[1]));
    HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", standIn.port), 0);
    http.createContext("/", standIn::handle);
    http.start();
    if (args.length > 3) {
      KeyStore keyStore = KeyStore.getInstance("PKCS12");
      try (FileInputStream in = new FileInputStream(args[2])) {
        keyStore.load(in, args[3].toCharArray());
      }
      KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      keys.init(keyStore, args[3].toCharArray());
      SSLContext tls = SSLContext.getInstance("TLS");
      tls.init(keys.getKeyManagers(), null, null);
      HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
      https.setHttpsConfigurator(new HttpsConfigurator(tls));
      https.createContext("/", standIn::handle);
      https.start();
    }
    System.out.println("stand-in: playlist at http://127.0.0.1:" + standIn.port + "/p/" + standIn.mediaDir.getName() + "/items");
  }

  private void handle(HttpExchange exchange) throws IOException {
    String path = exchange.getRequestURI().getPath();
    if ("GET".equals(exchange.getRequestMethod())) {
      System.out.println("stand-in: GET " + path);
    }
    try {
      if ("POST".equals(exchange.getRequestMethod()) && path.matches("/api/v1/(heartbeat|playback)/report/")) {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println("stand-in: " + path + " " + body);
        send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
      } else if (path.equals("/p/" + mediaDir.getName() + "/items")) {
        send(exchange, 200, "application/json", playlist().getBytes(StandardCharsets.UTF_8));
      } else if (path.startsWith("/media/") && new File(mediaDir, path.substring(7)).isFile()) {
        File file = new File(mediaDir, path.substring(7));
        send(exchange, 200, typeOf(file.getName()), Files.readAllBytes(file.toPath()));
      } else {
        send(exchange, 404, "text/plain", new byte[0]);
      }
    } catch (IOException | RuntimeException e) {
      e.printStackTrace();
      send(exchange, 500, "text/plain", new byte[0]);
    }
  }

  /** The folder's files in name order; the hash and timestamp change with their names, sizes and times. */
  private String playlist() {
    File[] files = mediaDir.listFiles(File::isFile);
    Arrays.sort(files);
    StringBuilder media = new StringBuilder();
    StringBuilder state = new StringBuilder();
    long newest = 0;
    for (int i = 0; i < files.length; i++) {
      String name = files[i].getName();
      newest = Math.max(newest, files[i].lastModified());
      state.append(name).append(files[i].length()).append(files[i].lastModified());
      media.append(i == 0 ? "" : ",").append(String.format(Locale.ROOT,
          "{\"media_id\":%s,\"media_type\":%s,\"media_url\":%s,\"title\":%s,\"thumbnail_url\":\"\","
              + "\"thumbnail_width\":0,\"thumbnail_height\":0,\"order\":%d,\"duration\":5}",
          quote(name), quote(typeOf(name)), quote("http://127.0.0.1:" + port + "/media/" + name), quote(name), i + 1));
    }
    return String.format(Locale.ROOT,
        "{\"playlist_id\":%s,\"playlist_hash\":%s,\"rotation_angle\":\"0\",\"timestamp_micros\":%d,"
            + "\"title\":%s,\"description\":%s,\"media_files\":[%s]}",
        quote(mediaDir.getName()), quote(Integer.toHexString(state.toString().hashCode())), newest * 1000,
        quote(mediaDir.getName()), quote("media of " + mediaDir.getName()), media);
  }

  private static String typeOf(String name) {
    String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
    return TYPES.getOrDefault(extension, "application/octet-stream");
  }

  private static String quote(String text) {
    return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
    exchange.getResponseHeaders().set("Content-Type", type);
    exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }
}
