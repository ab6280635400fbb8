/*
 * Drives the media player end to end. Each test starts HelloApplication on a new Stage, finds
 * nodes by id in its scene, fires clicks, mouse events and dialog answers, and polls until the
 * scene reaches the expected state. Clicks, selections and polled checks go through fx, which runs
 * them on the JavaFX application thread and waits for the result. waitUntil repeats such a check
 * until it holds or 15 seconds pass. The cloud tests act as the file server themselves: a loopback
 * ServerSocket accepts the client, in reads its "<command>|<name>" requests line by line, and
 * replies are written as "<command>|<content>\n". After every test closeWindows hides all windows,
 * alerts included, so window lookups see only the current test's dialogs.
 */
package com.example.demo1;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.stage.Stage;
import javafx.stage.Window;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the program as HelloApplication starts it and works it through its nodes. */
class HelloApplicationTest {
    /**
     * Prefix the list puts before a folder's name, so tests build a folder entry as FOLDER plus
     * the name, while file entries such as "note.txt" carry none.
     */
    static final String FOLDER = "\uD83D\uDCC1 ";
    Scene scene;
    /**
     * Reads the client's requests from the loopback peer, one per line; connectCloud replaces it
     * in each cloud test.
     */
    BufferedReader in;

    @BeforeAll
    static void startToolkit() {
        // Platform.startup may run only once per JVM, so it sits in @BeforeAll. Without implicit
        // exit turned off, hiding the last window in closeWindows would end the toolkit and later
        // fx calls would never run.
        Platform.startup(() -> { });
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void startProgram() throws Exception {
        // A Stage may only be created on the JavaFX application thread, so start runs inside fx
        // and the test keeps just the resulting scene.
        scene = fx(() -> {
            Stage stage = new Stage();
            new HelloApplication().start(stage);
            return stage.getScene();
        });
    }

    @AfterEach
    void closeWindows() throws Exception {
        fx(() -> {
            // Hiding a window removes it from Window.getWindows, so the loop walks a copy rather
            // than the live list.
            new ArrayList<>(Window.getWindows()).forEach(Window::hide);
            return null;
        });
    }

    @Test
    void startListsRootsCloudAndFirstRoot() throws Exception {
        // The combo box must hold every root in File.listRoots order followed by the string
        // "cloud", the text field must show the first root, and the list must have one entry per
        // name in that root.
        File[] roots = File.listRoots();
        List<Object> items = new ArrayList<>(List.of(roots));
        items.add("cloud");
        assertEquals(items, fx(() -> new ArrayList<Object>(this.<ComboBox<?>>node("comboBox").getItems())));
        assertEquals(roots[0].getAbsolutePath(), text());
        assertEquals(roots[0].list().length, items().size());
    }

    @Test
    void browsesLocalFolders(@TempDir Path folder) throws Exception {
        Files.createDirectory(folder.resolve("sub"));
        Files.writeString(folder.resolve("sub").resolve("inner.txt"), "x");
        Files.writeString(folder.resolve("note.txt"), "x");
        browseTo(folder);
        doubleClick(FOLDER + "sub");
        waitUntil(() -> items().equals(List.of("inner.txt")));
        click("backBtn");
        // After backBtn, the text field shows the parent with a trailing separator, and the list
        // holds its two entries.
        waitUntil(() -> text().equals(folder + File.separator) && items().size() == 2);
        assertTrue(items().containsAll(List.of(FOLDER + "sub", "note.txt")));
        doubleClick("note.txt");
        // Opening a .txt file shows an alert starting "Cannot do smth with this file".
        waitUntil(() -> window("Cannot do smth with this file") != null);
    }

    @Test
    void playsClipFromListFittedWithTimeAndVolume(@TempDir Path folder) throws Exception {
        MediaPlayer player = playClip(folder);
        assertEquals("pause", this.<Button>node("playBtn").getText());
        Slider time = node("sceneSlider");
        // Slider maximum and label fill in only once the media reports its length, so this polls;
        // the label holds two second counts with two decimals each, such as "Duration 1.25 /
        // 10.00".
        waitUntil(() -> time.getMax() > 0 && this.<Label>node("lblDuration").getText()
                .matches("Duration \\d+\\.\\d\\d / \\d+\\.\\d\\d"));
        assertEquals(player.getMedia().getDuration().toSeconds(), time.getMax(), 1e-9);
        assertEquals(scene.getWidth(), this.<MediaView>node("mediaView").getFitWidth());
        fx(() -> {
            // The slider runs 0 to 100 and MediaPlayer volume 0 to 1, so 30 must give 0.3.
            this.<Slider>node("volumeSlider").setValue(30);
            return null;
        });
        assertEquals(0.3, player.getVolume(), 1e-9);
    }

    @Test
    void controlsPauseSpeedSkipAndRestart(@TempDir Path folder) throws Exception {
        MediaPlayer player = playClip(folder);
        // playBtn toggles and shows the next action: "play" while paused, "pause" while playing.
        click("playBtn");
        waitUntil(() -> player.getStatus() == MediaPlayer.Status.PAUSED);
        assertEquals("play", this.<Button>node("playBtn").getText());
        click("playBtn");
        waitUntil(() -> player.getStatus() == MediaPlayer.Status.PLAYING);
        assertEquals("pause", this.<Button>node("playBtn").getText());
        // Map.of has no fixed order, so each button is checked only against the rate it sets,
        // right after its click and without polling.
        Map<String, Double> speeds = Map.of("verySlowBtn", 0.5, "slowBtn", 0.75, "normBtn", 1.0,
                "fastBtn", 1.5, "veryFastBtn", 2.0);
        for (Map.Entry<String, Double> speed : speeds.entrySet()) {
            click(speed.getKey());
            assertEquals(speed.getValue(), player.getRate(), speed.getKey());
        }
        // nextBtn must reach at least start + 9 s and preBtn must get back below start + 8 s; with
        // start at 2.0 that is 11.0 or later, then under 10.0.
        double start = player.getCurrentTime().toSeconds();
        click("nextBtn");
        waitUntil(() -> player.getCurrentTime().toSeconds() >= start + 9);
        click("preBtn");
        waitUntil(() -> player.getCurrentTime().toSeconds() < start + 8);
        click("veryFastBtn");
        // Restart comes after veryFastBtn set 2.0 and must put the rate back to 1.0 at once and
        // the position under 1 s.
        click("restartBtn");
        assertEquals(1.0, player.getRate());
        waitUntil(() -> player.getCurrentTime().toSeconds() < 1);
    }

    @Test
    void controlBarFadesInAndOut(@TempDir Path folder) throws Exception {
        playClip(folder);
        Node bar = node("vbox");
        fx(() -> {
            // Enter and exit events carry a click count of 0; opacity must reach 0.9 on entering
            // and 0.0 on leaving, which is polled rather than read at once.
            bar.fireEvent(mouse(MouseEvent.MOUSE_ENTERED, 0));
            return null;
        });
        waitUntil(() -> bar.getOpacity() == 0.9);
        fx(() -> {
            bar.fireEvent(mouse(MouseEvent.MOUSE_EXITED, 0));
            return null;
        });
        waitUntil(() -> bar.getOpacity() == 0.0);
    }

    @Test
    void cloudBrowsesAndDownloadsIntoMainData() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 1 suffices since only the program
        // connects.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket peer = connectCloud(server)) {
            answer(peer, "GetFileList|", FOLDER + "videos, note.txt\n");
            doubleClick(FOLDER + "videos");
            // Double-clicking a folder entry sends EnterDir with the bare name, without FOLDER.
            assertEquals("EnterDir|videos", in.readLine());
            answer(peer, "EnterDir|", "clip.mp4\n");
            click("backBtn");
            // The back button sends UpDir with a single space as content, like the first
            // GetFileList.
            assertEquals("UpDir| ", in.readLine());
            // A listing of over 4096 bytes
            String many = IntStream.range(0, 400).mapToObj(i -> "file" + i + ".txt").collect(Collectors.joining(", "));
            // The 400 names take 10×9 + 90×10 + 300×11 = 4290 bytes and their 399 separators 798
            // more, 5088 bytes before the command and the other entries.
            answer(peer, "UpDir|", "note.txt, " + FOLDER + "videos, " + many + "\n");
            // note.txt is the first entry here, so it has no trailing newline; only the last entry
            // of a listing keeps the reply's "\n".
            doubleClick("note.txt");
            assertEquals("GetFile|note.txt", in.readLine());
            // Header, exactly 5 content bytes and an error arrive in one write, so the client must
            // take just those 5 bytes as the file and still read "Error|late" as its own message.
            sendFile(peer, "file,note.txt,5", "hello".getBytes(StandardCharsets.UTF_8), "Error|late\n");
            // The saved file ends up under MainData, which the client then shows, along with the
            // alert a local text file gets and the error alert.
            waitUntil(() -> window("Cannot do smth with this file") != null && window("Ooops, there was an error in late") != null
                    && text().endsWith("MainData" + File.separator) && items().contains("note.txt"));
            assertEquals("hello", Files.readString(Path.of("MainData", "note.txt")));
        }
    }

    @Test
    void cloudClipPlaysAfterOneFromTheList(@TempDir Path folder) throws Exception {
        // A local clip plays first, so the test can check that the cloud clip replaces its player,
        // which must end up disposed.
        MediaPlayer local = playClip(folder);
        byte[] clip = clipBytes();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket peer = connectCloud(server)) {
            answer(peer, "GetFileList|", "my clip.mp4\n");
            // This entry is the last of the listing, so it keeps the trailing newline and the
            // double-click must name it that way.
            doubleClick("my clip.mp4\n");
            assertEquals("GetFile|my clip.mp4", in.readLine());
            sendFile(peer, "video,my clip.mp4," + clip.length, clip, "");
            MediaView view = node("mediaView");
            waitUntil(() -> view.getMediaPlayer() != local && view.getMediaPlayer().getStatus() == MediaPlayer.Status.PLAYING);
            assertArrayEquals(clip, Files.readAllBytes(Path.of("MainData", "my clip.mp4")));
            assertEquals(MediaPlayer.Status.DISPOSED, local.getStatus());
        }
    }

    @Test
    void cloudErrorShowsAlertAndConnectionGoesOn() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket peer = connectCloud(server)) {
            answer(peer, "GetFileList|", FOLDER + "videos\n");
            doubleClick(FOLDER + "videos\n");
            assertEquals("EnterDir|videos", in.readLine());
            // An Error reply shows an alert reading "Ooops, there was an error in " followed by
            // the content after "Error|".
            peer.getOutputStream().write("Error|no folder videos\n".getBytes(StandardCharsets.UTF_8));
            waitUntil(() -> window("Ooops, there was an error in no folder videos") != null);
            // The retried request and its answer go over the same connection, so an error does not
            // end it.
            doubleClick(FOLDER + "videos\n");
            assertEquals("EnterDir|videos", in.readLine());
            answer(peer, "EnterDir|", "inner.txt\n");
        }
    }

    @Test
    void cloudWithBadPortOrAddressShowsAlert() throws Exception {
        select("cloud");
        fillIn("enter IP-adress", "127.0.0.1");
        fillIn("enter port", "abc");
        waitUntil(() -> window("Ooops, there was an error in port!") != null);
        int closedPort;
        // Binding and then closing a server socket leaves a loopback port with no listener, so
        // connecting there is refused and gives the IP-adress alert.
        try (ServerSocket unused = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            closedPort = unused.getLocalPort();
        }
        // Selecting a root first makes the next choice of "cloud" a real change of selection,
        // which opens the dialogs again.
        select(File.listRoots()[0]);
        select("cloud");
        fillIn("enter IP-adress", "127.0.0.1");
        fillIn("enter port", String.valueOf(closedPort));
        waitUntil(() -> window("Ooops, there was an error in IP-adress!") != null);
    }

    @Test
    void decodeMessageRejectsUnknownCommandAndMissingSeparator() {
        // decodeMessage runs without a scene; given the bytes and how many of them to read, it
        // must return null for an unknown command and for a line without '|'.
        HelloController controller = new HelloController();
        for (String message : List.of("Nonsense|x\n", "GetFileList\n")) {
            byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
            assertNull(controller.decodeMessage(bytes, bytes.length), message);
        }
    }

    // Chooses "cloud", gives the dialogs this loopback server, and reads the first request.
    Socket connectCloud(ServerSocket server) throws Exception {
        select("cloud");
        fillIn("enter IP-adress", "127.0.0.1");
        fillIn("enter port", String.valueOf(server.getLocalPort()));
        // Blocks until the program connects after both dialogs.
        Socket peer = server.accept();
        // With a 10 s read timeout, a missing request fails the test with an exception instead of
        // hanging in readLine.
        peer.setSoTimeout(10000);
        in = new BufferedReader(new InputStreamReader(peer.getInputStream(), StandardCharsets.UTF_8));
        assertEquals("GetFileList| ", in.readLine());
        return peer;
    }

    // Sends a listing and waits until the list shows it as the client splits it.
    void answer(Socket peer, String command, String entries) throws Exception {
        peer.getOutputStream().write((command + entries).getBytes(StandardCharsets.UTF_8));
        // The expected items are the entries split at ", " with nothing trimmed, so the last one
        // keeps the "\n" that ends the reply.
        waitUntil(() -> items().equals(List.of(entries.split(", "))));
    }

    // Sends the header, the file bytes and the next message in one write.
    static void sendFile(Socket peer, String header, byte[] bytes, String next) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(("GetFile|" + header + "\n").getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.write(next.getBytes(StandardCharsets.UTF_8));
        peer.getOutputStream().write(out.toByteArray());
    }

    /**
     * Writes the bundled clip into the folder, browses there, opens it, and returns the view's
     * player once it reports PLAYING.
     */
    MediaPlayer playClip(Path folder) throws Exception {
        Files.write(folder.resolve("clip.mp4"), clipBytes());
        browseTo(folder);
        doubleClick("clip.mp4");
        MediaView view = node("mediaView");
        waitUntil(() -> view.getMediaPlayer() != null && view.getMediaPlayer().getStatus() == MediaPlayer.Status.PLAYING);
        return view.getMediaPlayer();
    }

    static byte[] clipBytes() throws Exception {
        try (InputStream clip = HelloApplicationTest.class.getResourceAsStream("clip.mp4")) {
            return clip.readAllBytes();
        }
    }

    // Double-clicks down from the first root, one folder at a time.
    void browseTo(Path folder) throws Exception {
        // Iterating a Path yields its name elements without the root, so /tmp/x becomes "tmp" then
        // "x"; this reaches the folder only if it lies on the first root.
        for (Path name : folder) {
            doubleClick(FOLDER + name);
            // The next folder appears in the list only once this one is shown, so each step is
            // awaited.
            waitUntil(() -> text().endsWith(name + File.separator));
        }
    }

    void doubleClick(String item) throws Exception {
        fx(() -> {
            ListView<String> list = node("listView");
            // The item is selected first, then a click count of 2 is fired straight at the
            // ListView.
            list.getSelectionModel().select(item);
            list.fireEvent(mouse(MouseEvent.MOUSE_CLICKED, 2));
            return null;
        });
    }

    static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, int clicks) {
        // Primary button, no modifier keys, position (0, 0), marked synthesized, no pick result.
        return new MouseEvent(type, 0, 0, 0, 0, MouseButton.PRIMARY, clicks,
                false, false, false, false, true, false, false, true, false, false, null);
    }

    void click(String id) throws Exception {
        fx(() -> {
            // fire runs the button's action handlers as a press would, unless the button is
            // disabled.
            this.<Button>node(id).fire();
            return null;
        });
    }

    void select(Object item) throws Exception {
        fx(() -> {
            this.<ComboBox<Object>>node("comboBox").getSelectionModel().select(item);
            return null;
        });
    }

    // Types the answer into the text dialog with this header and presses OK.
    void fillIn(String header, String answer) throws Exception {
        waitUntil(() -> window(header) != null);
        fx(() -> {
            // The dialog's root is its DialogPane; the first node with style class text-field is
            // its input.
            DialogPane pane = (DialogPane) window(header).getScene().getRoot();
            ((TextField) pane.lookup(".text-field")).setText(answer);
            ((Button) pane.lookupButton(ButtonType.OK)).fire();
            return null;
        });
    }

    static Window window(String text) {
        // Matches by prefix, so callers give only the opening of an alert's message; returns the
        // first showing window with such a label, or null.
        for (Window window : Window.getWindows()) {
            for (Node label : window.getScene().getRoot().lookupAll(".label")) {
                String shown = ((Label) label).getText();
                if (window.isShowing() && shown != null && shown.startsWith(text)) {
                    return window;
                }
            }
        }
        return null;
    }

    String text() {
        return this.<TextField>node("textField").getText();
    }

    List<String> items() {
        return new ArrayList<>(this.<ListView<String>>node("listView").getItems());
    }

    @SuppressWarnings("unchecked")
    <T extends Node> T node(String id) {
        // Unchecked cast to the caller's type: a wrong type fails only where the node is used, and
        // an unknown id gives null.
        return (T) scene.lookup("#" + id);
    }

    static <T> T fx(Callable<T> work) throws Exception {
        // Waits at most 10 s. An exception from work comes back wrapped in an ExecutionException,
        // and a blocked JavaFX thread gives a TimeoutException.
        FutureTask<T> task = new FutureTask<>(work);
        Platform.runLater(task);
        return task.get(10, TimeUnit.SECONDS);
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Each check runs on the JavaFX thread through fx and is retried every 50 ms; a condition
        // still false after 15 s fails with "timed out".
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(15);
        while (!fx(condition)) {
            assertTrue(System.nanoTime() < end, "timed out");
            Thread.sleep(50);
        }
    }
}
