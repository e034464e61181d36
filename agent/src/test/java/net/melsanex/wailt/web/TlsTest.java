package net.melsanex.wailt.web;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import net.melsanex.wailt.Fakes;
import net.melsanex.wailt.WailtConfig;
import net.melsanex.wailt.WsClient;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class TlsTest {

    @Test
    public void defaultConfigThenHttpsAndWss(@TempDir Path dir) throws Exception {
        Path config = dir.resolve("config/wailt.json");
        WailtConfig.loadConfig(config);
        String written = Files.readString(config);
        assertTrue(written.contains("/* The port to bind to.\n\t   Default: 14001\n\t*/\n\t\"bindPort\": 14001,"), written);
        assertTrue(written.contains("\"serverStarted\": null"), written);

        Path keyStore = dir.resolve("keys.p12");
        Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keyalg", "RSA", "-alias", "wailt", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                "-storetype", "PKCS12", "-keystore", keyStore.toString(), "-storepass", "changeit").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream is = Files.newInputStream(keyStore)) {
            store.load(is, "changeit".toCharArray());
        }
        Base64.Encoder pem = Base64.getMimeEncoder(64, "\n".getBytes());
        Path cert = Files.writeString(dir.resolve("cert.pem"), "-----BEGIN CERTIFICATE-----\n"
                + pem.encodeToString(store.getCertificate("wailt").getEncoded()) + "\n-----END CERTIFICATE-----\n");
        Path key = Files.writeString(dir.resolve("key.pem"), "-----BEGIN PRIVATE KEY-----\n"
                + pem.encodeToString(store.getKey("wailt", "changeit".toCharArray()).getEncoded()) + "\n-----END PRIVATE KEY-----\n");
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        Files.writeString(config, written.replace("\"bindPort\": 14001", "\"bindPort\": " + port)
                .replace("\"sslCertificate\": null", "\"sslCertificate\": \"" + cert + "\"")
                .replace("\"sslPrivateKey\": null", "\"sslPrivateKey\": \"" + key + "\""));
        WailtConfig.loadConfig(config);
        assertEquals(key, WailtConfig.instance().sslPrivateKey);
        assertTrue(Files.readString(config).contains("\"sslCertificate\": \"" + cert + "\""));
        Fakes.Server server = new Fakes.Server();
        server.join(Fakes.Entity.player("Alice"));
        ApiWebServer.start(server);

        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(store);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, trust.getTrustManagers(), null);
        HttpClient client = HttpClient.newBuilder().sslContext(ssl).build();
        String base = "localhost:" + port;
        HttpResponse<String> response = null;
        for (int i = 0; i < 100 && response == null; i++) {
            try {
                response = client.send(HttpRequest.newBuilder(URI.create("https://" + base + "/api/v1/list_players")).build(), HttpResponse.BodyHandlers.ofString());
            } catch (java.io.IOException ex) {
                Thread.sleep(50);
            }
        }
        assertTrue(response.body().contains("\"Alice\""), response.body());
        try (WsClient ws = new WsClient(client, "wss://" + base + "/ws")) {
            ws.send("{\"type\":\"echo\",\"data\":\"secure\"}");
            assertEquals("secure", ws.await("echo").get("data").getAsString());
        }
    }
}
