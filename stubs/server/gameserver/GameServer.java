// Stand-in for the game's server (HOST): a small HTTP/1.0 server on localhost that answers each
// request to /index.php. It prints the request's fields and answers with a reply made from them
// ("OK <c> <sc>") and a Set-Cookie session cookie. No game logic. Plain sockets, so that the
// header keeps the name "Set-Cookie" as a web server writes it.
// Start: java stubs/server/gameserver/GameServer.java [port]   (port 8081 by default)
package gameserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class GameServer {

    /** Each request's fields, in the order they came; "method" and "cookie" tell how it came. */
    public final BlockingQueue<Map<String, String>> requests = new LinkedBlockingQueue<>();
    private final ServerSocket socket;
    private int sessions = 0;

    public GameServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(() -> {
            while (!socket.isClosed()) {
                try (Socket client = socket.accept()) {
                    answer(client);
                } catch (IOException e) {
                    if (!socket.isClosed()) {
                        e.printStackTrace();
                    }
                }
            }
        }, "GameServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public void stop() throws IOException {
        socket.close();
    }

    private void answer(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        String[] requestLine = in.readLine().split(" ");
        int length = 0;
        String cookie = "", line;
        while ((line = in.readLine()) != null && !line.isEmpty()) {
            String[] header = line.split(":\\s*", 2);
            if (header[0].equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(header[1].trim());
            } else if (header[0].equalsIgnoreCase("Cookie")) {
                cookie = header[1];
            }
        }
        char[] body = new char[length];
        for (int read = 0, n = 0; read < length && n >= 0; read += n) {
            n = in.read(body, read, length - read);
        }
        String[] target = requestLine[1].split("\\?", 2);
        Map<String, String> fields = parse(length > 0 ? new String(body) : target.length > 1 ? target[1] : "");
        fields.put("method", requestLine[0]);
        fields.put("cookie", cookie);
        System.out.println("GameServer: " + requestLine[1] + " " + fields);

        String status = "200 OK", reply = "OK " + fields.get("c") + " " + fields.get("sc");
        if (!target[0].equals("/index.php")) {
            status = "404 Not Found";
            reply = "";
        } else {
            requests.add(fields);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        OutputStream out = client.getOutputStream();
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: "
                + bytes.length + "\r\nSet-Cookie: PHPSESSID=s" + (++sessions) + "; path=/\r\n\r\n")
                .getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    static Map<String, String> parse(String form) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            if (!pair.isEmpty()) {
                String[] kv = pair.split("=", 2);
                fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        new GameServer(port);
        System.out.println("GameServer on http://localhost:" + port + "/index.php");
        Thread.currentThread().join();
    }
}
