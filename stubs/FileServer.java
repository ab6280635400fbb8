// Stand-in for the file server behind "cloud": not part of the program, written from the client's
// side of the wire format "<command>|<content>\n" (HelloController). It serves one folder over TCP,
// one current folder per connection, never above that folder.
// Start: java stubs/FileServer.java FOLDER PORT
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class FileServer {
    public static void main(String[] args) throws IOException {
        File root = new File(args[0]).getCanonicalFile();
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[1]))) {
            System.out.println("Serving " + root + " on port " + server.getLocalPort());
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> serve(socket, root)).start();
            }
        }
    }

    static void serve(Socket socket, File root) {
        File current = root;
        try (socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            String line;
            while ((line = in.readLine()) != null) {
                int bar = line.indexOf('|');
                String command = bar < 0 ? line : line.substring(0, bar);
                String name = bar < 0 ? "" : line.substring(bar + 1).trim();
                File target = new File(current, name).getCanonicalFile();
                boolean inside = target.toPath().startsWith(root.toPath());
                switch (command) {
                    case "GetFileList":
                        send(out, command + "|" + list(current) + "\n");
                        break;
                    case "EnterDir":
                        if (inside && target.isDirectory()) {
                            current = target;
                            send(out, command + "|" + list(current) + "\n");
                        } else {
                            send(out, "Error|no folder " + name + "\n");
                        }
                        break;
                    case "UpDir":
                        if (!current.equals(root)) {
                            current = current.getParentFile();
                        }
                        send(out, command + "|" + list(current) + "\n");
                        break;
                    case "GetFile":
                        if (inside && target.isFile()) {
                            String type = name.toLowerCase().endsWith(".mp4") ? "video" : "file";
                            send(out, command + "|" + type + "," + target.getName() + "," + target.length() + "\n");
                            Files.copy(target.toPath(), out);
                            out.flush();
                        } else {
                            send(out, "Error|no file " + name + "\n");
                        }
                        break;
                    default:
                        send(out, "Error|unknown command " + command + "\n");
                }
            }
        } catch (IOException e) {
            System.out.println("Connection ended: " + e.getMessage());
        }
    }

    static String list(File folder) {
        List<String> names = new ArrayList<>();
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                names.add(file.isDirectory() ? "\uD83D\uDCC1 " + file.getName() : file.getName());
            }
        }
        return String.join(", ", names);
    }

    static void send(OutputStream out, String message) throws IOException {
        out.write(message.getBytes(StandardCharsets.UTF_8));
        out.flush();
    }
}
