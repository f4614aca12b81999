package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Makes, at first start, the stand-in's TLS certificate for the host names the app uses (with the
 * JDK's keytool), a truststore holding it for the app's JVM, and a hosts file mapping those names
 * to the listening address for the JVM property jdk.net.hosts.file.
 */
final class Certificates {
    static final String PASSWORD = "changeit";
    static final List<String> HOSTS = List.of(
        "api.example", "platform.example", "production.example", "kitchen-api.example",
        "catalog.example", "media-host.example", "portal.example", "app-updates.example",
        "storefront.example", "api.met.no");

    final Path keyStore;
    final Path trustStore;
    final Path hostsFile;

    Certificates(Path stateDir, String address) throws IOException, InterruptedException {
        keyStore = stateDir.resolve("server.p12");
        trustStore = stateDir.resolve("truststore.jks");
        hostsFile = stateDir.resolve("hosts");
        StringBuilder san = new StringBuilder("SAN=");
        for (String host : HOSTS) san.append("dns:").append(host).append(',');
        san.append("dns:localhost,ip:127.0.0.1");
        // The certificate is made again when the list of names changes.
        Path names = stateDir.resolve("server.names");
        if (!Files.exists(keyStore) || !Files.exists(trustStore) || !Files.exists(names)
            || !Files.readString(names, StandardCharsets.UTF_8).equals(san.toString())) {
            Files.deleteIfExists(keyStore);
            Files.deleteIfExists(trustStore);
            Path cert = stateDir.resolve("server.crt");
            keytool("-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "3650", "-dname", "CN=api.example, O=Stand-in server",
                "-ext", san.toString(), "-ext", "BC:c=ca:true",
                "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
            keytool("-exportcert", "-rfc", "-alias", "standin", "-keystore", keyStore.toString(),
                "-storetype", "PKCS12", "-storepass", PASSWORD, "-file", cert.toString());
            keytool("-importcert", "-noprompt", "-alias", "standin", "-file", cert.toString(),
                "-keystore", trustStore.toString(), "-storetype", "JKS", "-storepass", PASSWORD);
            Files.writeString(names, san.toString(), StandardCharsets.UTF_8);
        }
        StringBuilder hosts = new StringBuilder("# Written by the stand-in server; give it to the app's JVM as -Djdk.net.hosts.file\n");
        String ip = address.equals("0.0.0.0") ? "127.0.0.1" : address;
        for (String host : HOSTS) hosts.append(ip).append(' ').append(host).append('\n');
        hosts.append("127.0.0.1 localhost\n");
        Files.writeString(hostsFile, hosts.toString(), StandardCharsets.UTF_8);
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) throw new IOException("keytool failed: " + output);
    }
}
