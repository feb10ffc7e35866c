package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Arrays;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the firmware update server: its own program, HTTPS on this machine's port 443,
 * answering /upd-fw/ with one JSON line {"name","url"} per firmware zip in its folder and serving
 * those zips. Its certificate, for updates.example, is in the key store that the build makes with
 * keytool (system property updates.keystore, default target/updates.jks). The app's JVM finds
 * updates.example at 127.0.0.1 through jdk.net.hosts.file (stubs/hosts) and trusts that key store.
 * It stops when its standard input closes.
 *
 * <pre>java -cp target/test-classes standin.UpdateServer stubs/firmware</pre>
 */
public class UpdateServer {
    public static final String HOST = "updates.example";
    private static final String PATH = "/upd-fw/";

    private final File folder;

    private UpdateServer(File folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(System.getProperty("updates.keystore", "target/updates.jks"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext(PATH, new UpdateServer(new File(args[0]))::answer);
        server.start();
        System.out.println("Update server: https://" + HOST + PATH + " serves " + new File(args[0]).getAbsolutePath());
        System.out.flush();
        while (System.in.read() >= 0) {
        }
        server.stop(0);
    }

    /**
     * Runs the server as a program of its own (Robolectric's TLS provider sits in the app's JVM)
     * until the returned process is destroyed or this JVM ends.
     */
    public static Process start(File folder) throws IOException {
        Process server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Dupdates.keystore=" + System.getProperty("updates.keystore"),
                UpdateServer.class.getName(), folder.getPath())
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        String ready = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8)).readLine();
        if (ready == null) throw new IOException("the update server did not start");
        return server;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(PATH.length());
        byte[] body;
        int status = 200;
        if (name.isEmpty()) {
            StringBuilder list = new StringBuilder();
            File[] zips = folder.listFiles((dir, file) -> file.endsWith(".zip"));
            if (zips != null) {
                Arrays.sort(zips);
                for (File zip : zips)
                    list.append("{\"name\":\"").append(json(zip.getName())).append("\",\"url\":\"https://").append(HOST)
                            .append(PATH).append(json(zip.getName())).append("\"}\n");
            }
            body = list.toString().getBytes(StandardCharsets.UTF_8);
        } else {
            File zip = new File(folder, name);
            if (name.contains("/") || !zip.isFile()) {
                status = 404;
                body = new byte[0];
            } else {
                body = Files.readAllBytes(zip.toPath());
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String json(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
