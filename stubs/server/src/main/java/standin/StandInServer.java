/*
 * STAND-IN for the company's server that the app (com.bravilia.aa.nativeapp) is a client of: its
 * PHP API ({base}/index.php?route=…, {base}/api/…), its media paths and its socket.io service. The
 * real server can't be had here; this small program answers what the app calls, over HTTPS, under
 * the host names the app compares its address with (https://api.example, platform.example,
 * production.example, kitchen-api.example and the media hosts), from state loaded out of
 * stubs/server/seed.json and changed by what the app posts. It is not part of the app.
 */
package standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketConfig;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.util.concurrent.GlobalEventExecutor;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

public final class StandInServer {

    public static void main(String[] args) throws Exception {
        Path home = home();
        String address = "127.0.0.1";
        int port = 443;
        Path seed = home.resolve("seed.json");
        Path stateDir = home.resolve("target").resolve("standin");
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--address" -> address = args[++i];
                case "--seed" -> seed = Path.of(args[++i]);
                case "--state-dir" -> stateDir = Path.of(args[++i]);
                default -> {
                    System.err.println("usage: StandInServer [--port 443] [--address 127.0.0.1] [--seed stubs/server/seed.json] [--state-dir stubs/server/target/standin]");
                    System.exit(2);
                }
            }
        }
        Files.createDirectories(stateDir);
        Certificates certificates = new Certificates(stateDir, address);
        State state = new State(seed, stateDir);
        LiveLink live = new LiveLink(state);
        Api api = new Api(state, live);

        Configuration config = new Configuration();
        config.setHostname(address);
        config.setPort(port);
        config.setContext("/socket.io");
        config.setTransports(Transport.WEBSOCKET, Transport.POLLING);
        config.setAllowCustomRequests(true);
        config.setHttpCompression(false);
        config.setMaxHttpContentLength(64 * 1024 * 1024);
        config.setMaxFramePayloadLength(8 * 1024 * 1024);
        config.setFirstDataTimeout(30_000);
        config.setKeyStoreFormat("PKCS12");
        config.setKeyStorePassword(Certificates.PASSWORD);
        InputStream keyStore = Files.newInputStream(certificates.keyStore);
        config.setKeyStore(keyStore);
        SocketConfig socketConfig = new SocketConfig();
        socketConfig.setReuseAddress(true);
        config.setSocketConfig(socketConfig);

        SocketIOServer server = new SocketIOServer(config);
        server.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addFirst("standin-outage", Outage.GATE);
                // After the authorize handler (which also ends its first-data timer), before the
                // socket.io transports: everything not under /socket.io is answered by Api.
                pipeline.addAfter(AUTHORIZE_HANDLER, "standin-api", api);
            }
        });
        live.bind(server);
        server.start();
        keyStore.close();

        System.out.println("Stand-in server listening on https://" + address + ":" + port
            + " (socket.io at /socket.io)");
        System.out.println("  seed:        " + seed.toAbsolutePath());
        System.out.println("  truststore:  " + certificates.trustStore.toAbsolutePath() + " (JKS, password " + Certificates.PASSWORD + ")");
        System.out.println("  hosts file:  " + certificates.hostsFile.toAbsolutePath());
        System.out.println("  app JVM:     -Djdk.net.hosts.file=" + certificates.hostsFile.toAbsolutePath()
            + " -Djavax.net.ssl.trustStore=" + certificates.trustStore.toAbsolutePath()
            + " -Djavax.net.ssl.trustStorePassword=" + Certificates.PASSWORD);
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            server.stop();
            stopped.countDown();
        }));
        stopped.await();
    }

    /**
     * The server "stopped" for a while (route standin/outage&seconds=N, for tests and tries of what the
     * app does offline): every open connection is closed and new ones are closed at once until then.
     */
    @ChannelHandler.Sharable
    static final class Outage extends ChannelInboundHandlerAdapter {
        static final Outage GATE = new Outage();
        private final ChannelGroup open = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);
        private volatile long until;

        static org.json.JSONObject start(Api.Request req) {
            long millis = (long) (Double.parseDouble(req.param("seconds") == null ? "10" : req.param("seconds")) * 1000);
            new Thread(() -> {
                try {
                    Thread.sleep(300); // lets this answer go out first
                } catch (InterruptedException ignored) {
                }
                GATE.until = System.currentTimeMillis() + millis;
                GATE.open.close();
            }).start();
            return new org.json.JSONObject().put("seconds", millis / 1000.0);
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            if (System.currentTimeMillis() < until) {
                ctx.close();
                return;
            }
            open.add(ctx.channel());
            super.channelActive(ctx);
        }
    }

    /** stubs/server: the folder holding target/ with this class (classes dir or shaded jar). */
    private static Path home() throws Exception {
        Path location = Path.of(StandInServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path target = location.getParent();
        return target.getParent();
    }
}
