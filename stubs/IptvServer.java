// Stand-in for the local IPTV server that the app asks for its channel list (the fixed address in
// DefaultChannelRepository can't be had here). It serves the given file, an HTML channel page, an
// M3U playlist or a JSON list of channels, at every path on 127.0.0.1.
// Run: java stubs/IptvServer.java PORT FILE
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class IptvServer {
    public static void main(String[] args) throws Exception {
        Path file = Path.of(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            byte[] body = Files.readAllBytes(file);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("Serving " + file + " at http://127.0.0.1:" + args[0] + "/");
    }
}
