/*
 * A JavaFX controller for a video player that browses either the local drives or a file list
 * served over a socket, and plays .mp4 files. In local mode, textField holds the current folder
 * path and listView holds that folder's children, with folders marked by a folder-icon prefix.
 * Choosing the "cloud" combo entry instead sends text commands over one shared socket. A
 * background thread started by connectServer reads newline-terminated "<command>|<content>"
 * messages, and processCommand uses them to refresh the list, report errors, or download a file
 * into a MainData folder and play it. Every playback path replaces the shared mediaPlayer, then
 * rewires the volume and position sliders and the slideIn/slideOut fades.
 */
package com.example.demo1;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.scene.media.MediaView;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

public class HelloController {
    /**
     * Filled from the dialogs in showFiles and read by connectServer; once connected is true,
     * choosing "cloud" again skips the dialogs and only requests the file list.
     */
    public String ipAdress = null;
    public int port;
    public boolean connected = false;
    /**
     * The one connection, shared by sendMessage on the FX thread and by the reader thread in
     * listenForMessages and processCommand; it stays null until connectServer succeeds.
     */
    Socket socket;

    /**
     * Set to the absolute MainData path, with a trailing separator, after a download; showFiles
     * lists this folder when the combo selection is null, which processCommand causes by clearing
     * the combo value.
     */
    public String pathToDownload;
    @FXML
    private Button openBtn;
    @FXML
    private Button restartBtn;
    @FXML
    private Button slowBtn;
    @FXML
    private Button verySlowBtn;
    @FXML
    private Button fastBtn;
    @FXML
    private Button veryFastBtn;
    @FXML
    private Button preBtn;
    @FXML
    private Button nextBtn;
    @FXML
    private Button normBtn;
    @FXML
    private Button exitBtn;
    @FXML
    private BorderPane borderPane;
    @FXML
    private MediaPlayer mediaPlayer;
    @FXML
    private VBox vbox;
    @FXML
    private Label lblDuration;
    @FXML
    private ComboBox comboBox;
    @FXML
    private TextField textField;
    @FXML
    private Button playBtn;
    @FXML
    private ListView listView;
    @FXML
    private Slider volumeSlider;
    @FXML
    private Slider sceneSlider;
    @FXML
    private MediaView mediaView;
    @FXML
    private Button backBtn;
    /**
     * Fades for the control vbox on mouse exit and entry; they get their key frames only when a
     * clip starts from a download or from updateDir, so before that playing them changes nothing.
     */
    final Timeline slideIn = new Timeline();
    final Timeline slideOut = new Timeline();
    /**
     * Uses inline styles so the colors apply without a stylesheet; it needs the FXML fields
     * injected first, as each line dereferences one of them.
     */
    public void setAllColors(){
        borderPane.setStyle("-fx-background-color: #000033;");
        vbox.setStyle("-fx-background-color: #3366FF;");
        comboBox.setStyle("-fx-background-color: #CCCCFF;");
        backBtn.setStyle("-fx-background-color: #FFCC99;");
        openBtn.setStyle("-fx-background-color: #FFCC99;");
        restartBtn.setStyle("-fx-background-color: #FFCC99;");
        slowBtn.setStyle("-fx-background-color: #FFCC99;");
        verySlowBtn.setStyle("-fx-background-color: #FFCC99;");
        fastBtn.setStyle("-fx-background-color: #FFCC99;");
        veryFastBtn.setStyle("-fx-background-color: #FFCC99;");
        preBtn.setStyle("-fx-background-color: #FFCC99;");
        nextBtn.setStyle("-fx-background-color: #FFCC99;");
        normBtn.setStyle("-fx-background-color: #FFCC99;");
        exitBtn.setStyle("-fx-background-color: #FFCC99;");
        playBtn.setStyle("-fx-background-color: #FFCC99;");
        lblDuration.setStyle("-fx-background-color: #FFFF99;");
    }

    /**
     * Plays slideOut, which takes the controls from 0.9 to 0.0 opacity over 300 ms once a clip has
     * set its key frames.
     */
    @FXML
    public void onMouseExited() {
        slideOut.play();
    }

    @FXML
    public void onMouseEntered() {
        slideIn.play();
    }

    /**
     * With the cloud entry selected, the server is asked to go up one folder and its reply
     * repaints the list; otherwise the local parent of the path in textField is listed. At a
     * filesystem root getParentFile returns null, so nothing changes.
     */
    public void goBack() {
        String currentFolderPath = textField.getText();
        File currentFolder = new File(currentFolderPath);
        File parentFolder = currentFolder.getParentFile();
        if (comboBox.getSelectionModel().getSelectedItem() == "cloud"){
            sendMessage(CommandType.UpDir, " ");
        } else {
            if (parentFolder != null) {
                // The trailing separator is needed because goToDirectory joins this text directly
                // with an entry name; for example "/home/u/Videos/" becomes "/home/u/".
                textField.setText(parentFolder.getAbsolutePath() + File.separator);
                listView.getItems().clear();
                // listFiles returns null for an unreadable folder, and the list then stays empty
                // after the clear above.
                File[] files = parentFolder.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isDirectory()) {
                            // The icon prefix is what goToDirectory strips and tests for to tell
                            // folders from files.
                            listView.getItems().add(listView.getItems().size(), "\uD83D\uDCC1 " + file.getName());
                        } else {
                            listView.getItems().add(listView.getItems().size(), file.getName());
                        }
                    }
                }
            }
        }
    }

    // Rounds towards zero to the given number of decimals
    private static BigDecimal truncateDecimal(
            double x, int numberofDecimals) {
        // Going through String.valueOf keeps the double's shortest decimal form, so 12.349
        // truncates to 12.34; FLOOR for positives and CEILING for the rest both move toward zero,
        // so -1.239 becomes -1.23 and 0.0 becomes 0.00.
        if (x > 0) {
            return new BigDecimal(String.valueOf(x)).setScale(numberofDecimals, BigDecimal.ROUND_FLOOR);
        } else {
            return new BigDecimal(String.valueOf(x)).setScale(numberofDecimals, BigDecimal.ROUND_CEILING);
        }
    }

    /**
     * Ties the current mediaPlayer to sceneSlider and lblDuration: when the player is ready, the
     * slider range becomes 0 to the clip length in seconds; playback time moves the slider and
     * rewrites the label; and a press on the slider seeks. It must run after mediaPlayer is
     * replaced, because the listeners attach to whichever player instance is current at that
     * moment.
     */
    @FXML
    public void timeChoose() {
        mediaPlayer.setOnReady(() -> {
            sceneSlider.setMin(0);
            sceneSlider.setMax(mediaPlayer.getMedia().getDuration().toSeconds());
            sceneSlider.setValue(0);
        });
        mediaPlayer.currentTimeProperty().addListener(new ChangeListener<Duration>() {
            public void changed(ObservableValue<? extends Duration> observable,
                                Duration oldTime, Duration newTime) {
                sceneSlider.setValue(mediaPlayer.getCurrentTime().toSeconds());
                // For example, 12.349 s into a 95.5 s clip the label reads "Duration 12.34 /
                // 95.50".
                lblDuration.setText("Duration " + truncateDecimal(sceneSlider.getValue(), 2) + " / " + truncateDecimal(mediaPlayer.getMedia().getDuration().toSeconds(), 2));
            }
        });
        sceneSlider.valueProperty().addListener(new ChangeListener<Number>() {
            public void changed(ObservableValue<? extends Number> observable,
                                Number oldValue, Number newValue) {
                // The time listener above also sets the slider value, so only changes made while
                // the user holds the slider turn into seeks.
                if (sceneSlider.isPressed()) {
                    double val = sceneSlider.getValue();
                    // Duration takes milliseconds, so a slider value of 42.5 seeks to 42500 ms.
                    mediaPlayer.seek(new Duration(val * 1000));
                    lblDuration.setText("Duration " + truncateDecimal(sceneSlider.getValue(), 2) + " / " + truncateDecimal(mediaPlayer.getMedia().getDuration().toSeconds(), 2));
                }
            }
        });
    }

    /**
     * Puts every filesystem root and then the string "cloud" into the combo box, so it holds mixed
     * File and String items, and lists the first root. It expects at least one root, since
     * roots[0] is read.
     */
    public void getDrives() {
        File[] roots = File.listRoots();
        for (File root : roots) {
            comboBox.getItems().add(root);
        }
        comboBox.getItems().add("cloud");
        comboBox.getSelectionModel().selectFirst();
        File selectedDrive = roots[0];
        textField.setText(selectedDrive.getAbsolutePath());
        if (selectedDrive != null && selectedDrive.isDirectory()) {
            File[] files = selectedDrive.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        listView.getItems().add(listView.getItems().size(), "\uD83D\uDCC1 " + file.getName());
                    } else {
                        listView.getItems().add(listView.getItems().size(), file.getName());
                    }
                }
            }
        }
    }

    /**
     * The work is posted with Platform.runLater and clears the list first. With "cloud" selected,
     * it asks once for an address and port, connects and requests the file list; after that it
     * only re-requests the list. Otherwise it lists the selected root, or pathToDownload when the
     * selection is null.
     */
    public void showFiles() {
        Platform.runLater(new Runnable() {
            public void run() {
                listView.getItems().clear();
                if (comboBox.getSelectionModel().getSelectedItem() == "cloud") {
                    textField.setText("cloud");
                    if (!connected) {
                        try {
                            TextInputDialog addressDialog = new TextInputDialog();
                            addressDialog.setHeaderText("enter IP-adress");
                            // showAndWait blocks until the dialog closes, and the editor text is
                            // read whether the user pressed OK or Cancel.
                            addressDialog.showAndWait();
                            ipAdress = addressDialog.getEditor().getText();
                            TextInputDialog portDialog = new TextInputDialog();
                            portDialog.setHeaderText("enter port");
                            portDialog.showAndWait();
                            String portString = portDialog.getEditor().getText();
                            // A port such as "80a" ends in the NumberFormatException alert, and a
                            // failed connection ends in the IOException alert. In both cases
                            // connected stays false, so the next cloud choice asks again.
                            if (ipAdress != null && portString != null) {
                                port = Integer.parseInt(portString);
                                connectServer();
                                // The reader thread is already running when this request goes out,
                                // so that thread receives the reply.
                                sendMessage(CommandType.GetFileList, " ");
                                connected = true;
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            Alert alert = new Alert(Alert.AlertType.ERROR);
                            alert.setTitle("Error Dialog");
                            alert.setHeaderText("Error");
                            alert.setContentText("Ooops, there was an error in IP-adress!");
                            alert.showAndWait();
                        } catch (NumberFormatException ex) {
                            Alert alert = new Alert(Alert.AlertType.ERROR);
                            alert.setTitle("Error Dialog");
                            alert.setHeaderText("Error");
                            alert.setContentText("Ooops, there was an error in port!");
                            alert.showAndWait();
                        }
                    } else {
                        sendMessage(CommandType.GetFileList, " ");
                    }
                } else {
                    // The cast is reached only for a non-cloud item. After a download the combo
                    // value is null, so pathToDownload is listed instead.
                    File selectedDrive = (File) comboBox.getSelectionModel().getSelectedItem();
                    if (selectedDrive == null) {
                        textField.setText(pathToDownload);
                        selectedDrive = new File(pathToDownload);
                    } else {
                        textField.setText(selectedDrive.getAbsolutePath());
                    }
                    if (selectedDrive != null && selectedDrive.isDirectory()) {
                        File[] files = selectedDrive.listFiles();
                        if (files != null) {
                            for (File file : files) {
                                if (file.isDirectory()) {
                                    listView.getItems().add(listView.getItems().size(), "\uD83D\uDCC1 " + file.getName());
                                } else {
                                    listView.getItems().add(listView.getItems().size(), file.getName());
                                }
                            }
                        }
                    }
                }
            }
        });

    }

    /**
     * Commands travel as their enum names: sendMessage writes them through string concatenation
     * and decodeMessage maps them back with valueOf, so a renamed constant no longer matches the
     * server's text.
     */
    public enum CommandType {
        GetFileList,
        EnterDir,
        Error,
        UpDir,
        GetFile
    }

    /**
     * Holds a decoded message. content keeps the trailing newline of the line it came from, which
     * is why goToDirectory trims names and the GetFile case strips "\n".
     */
    public class Message {
        public CommandType commandType;
        public String content;
    }

    // Wire format: "<command>|<content>\n"
    private void sendMessage(CommandType commandType, String content) {
        // For example, sendMessage(EnterDir, "Movies") writes the UTF-8 bytes of
        // "EnterDir|Movies\n". Any IOException ends in an alert rather than reaching the caller,
        // so callers carry on either way.
        try {
            // A failed connection leaves socket null, which is a failed send too.
            if (socket == null) {
                throw new IOException("Not connected");
            }
            OutputStream outputStream = socket.getOutputStream();
            String message = commandType + "|" + content + "\n";
            byte[] messageBytes = message.getBytes(StandardCharsets.UTF_8);
            outputStream.write(messageBytes);
            outputStream.flush();
        } catch (IOException ex) {
            ex.printStackTrace();
            Alert alert = new Alert(Alert.AlertType.ERROR);
            alert.setTitle("Error Dialog");
            alert.setHeaderText("Error");
            alert.setContentText("Ooops, there was an error in message sending!");
            alert.showAndWait();
        }
    }

    /**
     * The Socket constructor blocks while connecting and throws before connected is set or the
     * thread starts; only after it succeeds does a thread begin reading replies.
     */
    public void connectServer() throws IOException {
        socket = new Socket(ipAdress, port);
        connected = true;
        Thread messageThread = new Thread(new Runnable() {
            public void run() {
                listenForMessages();
            }
        });

        messageThread.start();
    }

    /**
     * Each pass reads one message and handles it on this same thread, so a GetFile download
     * completes before the next message is read. The loop ends quietly on a read error or at end
     * of stream.
     */
    public void listenForMessages() {
        try {
            while (socket != null && socket.isConnected()) {
                InputStream clientStream = socket.getInputStream();
                ByteArrayOutputStream message = new ByteArrayOutputStream();

                int bytesRead;
                try {
                    // Reads one byte at a time up to the newline that ends each message, so a long
                    // message stays whole and the bytes after it, such as a file's, stay unread.
                    while ((bytesRead = clientStream.read()) != -1) {
                        message.write(bytesRead);
                        if (bytesRead == '\n') {
                            break;
                        }
                    }
                } catch (IOException e) {
                    return;
                }
                // A stream that ends before a newline leaves bytesRead at -1, so the partial
                // message is dropped and the thread ends.
                if (bytesRead == -1) {
                    return;
                }
                // decodeMessage returns null for an unknown command or a line with no '|'.
                // processCommand then fails on receivedMessage.commandType, its catch shows the
                // command alert, and this loop reads on.
                Message receivedMessage = decodeMessage(message.toByteArray(), message.size());

                processCommand(receivedMessage);
            }
        } catch (IOException ex) {
            System.out.println("Ошибка получения информации от сервера: " + ex.getMessage());
        }
    }

    /**
     * For example, the bytes of "GetFileList|a.mp4, b\n" decode to GetFileList with content
     * "a.mp4, b\n". Only the text between the first and second '|' becomes content, and the
     * bytesRead argument limits decoding to a prefix of the array.
     */
    public Message decodeMessage(byte[] messageBytes, int bytesRead) {
        String messageString = new String(messageBytes, 0, bytesRead, StandardCharsets.UTF_8);
        // The pipe is escaped because split takes a regex, where a bare '|' means alternation.
        String[] messageParts = messageString.split("\\|");
        Message decodedMessage = new Message();

        if (messageParts.length >= 2) {
            try {
                decodedMessage.commandType = CommandType.valueOf(messageParts[0]);
                decodedMessage.content = messageParts[1];
                return decodedMessage;
            } catch (IllegalArgumentException e) {
                System.out.println("Неизвестная команда: " + messageParts[0]);
                return null;
            }
        } else {
            System.out.println("Неизвестный формат сообщения");
            return null;
        }
    }

    /**
     * Runs on the reader thread, so list changes, dialogs and the player go through
     * Platform.runLater.
     */
    public void processCommand(Message receivedMessage) {
        try {
            // Every CommandType has a case here; the three listing commands share one handler
            // because their replies have the same shape.
            switch (receivedMessage.commandType) {
                case GetFileList:
                case EnterDir:
                case UpDir:
                    String message = receivedMessage.content;
                    // For example, "a.mp4, 📁 b\n" gives ["a.mp4", "📁 b\n"], with the newline left
                    // on the last entry. A name that itself contains ", " is split into two
                    // entries.
                    String[] filesArray = message.split(", ");
                    Platform.runLater(new Runnable() {
                        public void run() {
                            listView.getItems().clear();
                            for (String file : filesArray) {
                                listView.getItems().add(file);
                            }
                        }
                    });
                    break;
                case Error:
                    Platform.runLater(new Runnable() {
                        public void run() {
                            Alert alert = new Alert(Alert.AlertType.ERROR);
                            alert.setTitle("Error Dialog");
                            alert.setHeaderText("Error");
                            // content is shown as received, trailing newline included.
                            alert.setContentText("Ooops, there was an error in " + receivedMessage.content + "!");
                            alert.showAndWait();
                        }
                    });
                    break;
                case GetFile:
                    // Content is "<type>,<name>,<size>"; the file bytes follow on the socket
                    String fileInfo = receivedMessage.content;
                    // For example, "video,clip.mp4,1048576\n" gives the name "clip.mp4" and, after
                    // the newline is removed, the size 1048576; field 0 is not used here. Missing
                    // fields throw, and the outer catch turns that into an alert.
                    String[] fileInfoArray = fileInfo.split(",");
                    String fileNameWithEx = fileInfoArray[1];

                    String fileSizeString = receivedMessage.content.replace("\n", "").split(",")[2];
                    long fileSize = Long.parseLong(fileSizeString);

                    // The relative path resolves against the working directory, and mkdirs leaves
                    // an existing folder as it is.
                    String dataFolderPath = "MainData";
                    File dataFolder = new File(dataFolderPath);
                    dataFolder.mkdirs();

                    String destinationFolderPath = dataFolder.getAbsolutePath() + File.separator;
                     pathToDownload = destinationFolderPath;
                    File receivedFile = new File(destinationFolderPath, fileNameWithEx);
                    // Resolving the canonical path rejects a name that leaves MainData, such as
                    // "../x.mp4", before any file is created; the exception ends in the outer
                    // alert.
                    if (!receivedFile.getCanonicalPath().startsWith(dataFolder.getCanonicalPath() + File.separator)) {
                        throw new IOException("Invalid file name: " + fileNameWithEx);
                    }
                    // The streams close even when the socket fails during the download.
                    try (FileOutputStream fileOutputStream = new FileOutputStream(receivedFile);
                         BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream)) {
                        // The file bytes come from the same socket on this reader thread, so
                        // listenForMessages reads no new message until the loop below finishes.
                        // Reads go straight to the socket and never past fileSize, so the message
                        // after the file stays unread.
                        InputStream inputStream = socket.getInputStream();

                        byte[] buffer = new byte[512];
                        int bytesRead;
                        long totalBytesRead = 0;
                        // For example, with fileSize 1300 the reads ask for at most 512, 512 and
                        // then 276 bytes. An early end of stream stops the loop and leaves a
                        // shorter file.
                        while (totalBytesRead < fileSize) {
                            bytesRead = inputStream.read(buffer, 0, (int) Math.min(buffer.length, fileSize - totalBytesRead));
                            if (bytesRead == -1) {
                                break;
                            }
                            bufferedOutputStream.write(buffer, 0, bytesRead);
                            totalBytesRead += bytesRead;
                        }
                        bufferedOutputStream.flush();
                    }

                    // updateDir posts the MainData listing to the FX thread. The null combo value
                    // posted after it makes a later showFiles fall back to pathToDownload.
                    updateDir(destinationFolderPath, listView, textField);
                    Platform.runLater(new Runnable() {
                        public void run() {
                           comboBox.setValue(null);
                        }
                    });
                    // The extension is the text after the last dot; a name with no dot gives
                    // lastIndexOf -1, so the whole name is compared and "clip" is not treated as
                    // mp4.
                    String fileExtension = fileNameWithEx.substring(fileNameWithEx.lastIndexOf(".") + 1,
                            fileNameWithEx.length());

                    try {
                        if ("mp4".equalsIgnoreCase(fileExtension)) {
                            // A file URI escapes spaces and other characters in the path.
                            String filePath = new File(destinationFolderPath, fileNameWithEx).toURI().toString();
                            if (filePath != null) {
                                Media media = new Media(filePath);
                                // This code runs on the reader thread, and the player, the scene
                                // nodes and the animations belong to the FX thread.
                                Platform.runLater(new Runnable() {
                                    public void run() {
                                        // The clip before stops, so two clips never play at once.
                                        if (mediaPlayer != null) {
                                            mediaPlayer.dispose();
                                        }
                                        mediaPlayer = new MediaPlayer(media);
                                        mediaView.setMediaPlayer(mediaPlayer);
                                        // The slider uses a 0 to 100 scale while the player volume
                                        // runs from 0.0 to 1.0, so a volume of 1.0 shows as 100
                                        // and a slider value of 35 sets 0.35.
                                        volumeSlider.setValue(mediaPlayer.getVolume() * 100);
                                        volumeSlider.valueProperty().addListener(new InvalidationListener() {
                                            public void invalidated(Observable observable) {
                                                mediaPlayer.setVolume(volumeSlider.getValue() / 100);
                                            }
                                        });
                                        // Downloaded clips are fitted to the media's reported
                                        // pixel size, while updateDir binds the fit size to the
                                        // scene instead.
                                        int w = media.getWidth();
                                        int h = media.getHeight();
                                        // A clip played before may have bound the fit size to the
                                        // scene, and a bound value cannot be set.
                                        mediaView.fitWidthProperty().unbind();
                                        mediaView.fitHeightProperty().unbind();
                                        mediaView.setFitWidth(w);
                                        mediaView.setFitHeight(h);
                                        // Both key frames keep translateY at the clip height, so
                                        // only opacity animates: slideOut goes from 0.9 to 0.0 and
                                        // slideIn from 0.0 to 0.9, each over 300 ms.
                                        slideOut.getKeyFrames().addAll(
                                                new KeyFrame(new Duration(0), new KeyValue(vbox.translateYProperty(), h),
                                                        new KeyValue(vbox.opacityProperty(), 0.9)),
                                                new KeyFrame(new Duration(300), new KeyValue(vbox.translateYProperty(), h),
                                                        new KeyValue(vbox.opacityProperty(), 0.0)));
                                        slideIn.getKeyFrames().addAll(new KeyFrame(new Duration(0), new KeyValue(vbox.translateYProperty(), h),
                                                new KeyValue(vbox.opacityProperty(), 0.0)), new KeyFrame(new Duration(300), new KeyValue(vbox.translateYProperty(), h),
                                                new KeyValue(vbox.opacityProperty(), 0.9)));
                                        mediaPlayer.seek(Duration.seconds(0.0));
                                        // timeChoose runs after the new player exists so its
                                        // listeners attach to this clip.
                                        timeChoose();
                                        playBtn.setText("pause");
                                        mediaPlayer.play();
                                    }
                                });
                            }
                        } else {
                            // Any non-mp4 download still lands in MainData, and this window just
                            // tells the user it is not playable.
                            Platform.runLater(new Runnable() {
                                public void run() {
                                    Stage dialogStage = new Stage();
                                    dialogStage.initModality(Modality.WINDOW_MODAL);
                                    VBox vbox = new VBox(new Label("Cannot do smth with this file"), new Button("Ok."));
                                    vbox.setAlignment(Pos.CENTER);
                                    vbox.setPadding(new Insets(15d));
                                    dialogStage.setScene(new Scene(vbox));
                                    dialogStage.show();
                                }
                            });
                        }
                    } catch (Exception ex) { throw new RuntimeException(ex);}
                    break;

            }
        } catch (Exception ex) {
            // Any failure in a case, including the wrapped exceptions from the playback blocks,
            // ends in this one alert. processCommand then returns normally, so the reader loop
            // goes on to the next message.
            ex.printStackTrace();
            Platform.runLater(new Runnable() {
                public void run() {
                    Alert alert = new Alert(Alert.AlertType.ERROR);
                    alert.setTitle("Error Dialog");
                    alert.setHeaderText("Error");
                    alert.setContentText("Ooops, there was an error in command!");
                    alert.showAndWait();
                }
            });
        }
    }

    /**
     * setOnMouseClicked replaces the list's previous handler, so calling this again does not stack
     * handlers. Only double clicks act.
     */
    public void goToDirectory() {
        listView.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                // In cloud mode, a folder entry sends EnterDir and any other entry sends GetFile;
                // the server's reply is handled on the reader thread.
                if (comboBox.getSelectionModel().getSelectedItem() == "cloud") {
                    String selectedFileName = listView.getSelectionModel().getSelectedItem().toString();
                    // Strip the folder icon, and the newline that ends the last entry of a listing
                    selectedFileName = selectedFileName.replace("\uD83D\uDCC1 ", "").trim();
                    // The raw item is tested here because selectedFileName has already lost its
                    // icon prefix.
                    if (listView.getSelectionModel().getSelectedItem().toString().contains("\uD83D\uDCC1 ")) {
                        sendMessage(CommandType.EnterDir, selectedFileName);
                    } else {
                        sendMessage(CommandType.GetFile, selectedFileName);
                    }
                } else {
                    String selectedFileName = listView.getSelectionModel().getSelectedItem().toString();
                    String currentFolderPath = textField.getText();
                    // Strips only the folder icon, so symbols in a name such as "a+b.mp4" stay.
                    selectedFileName = selectedFileName.replace("\uD83D\uDCC1 ", "").trim();
                    // This relies on textField ending with a separator: "/home/u/" + "Videos" +
                    // "/" gives "/home/u/Videos/". For a file the extra separator is harmless,
                    // because File drops a trailing separator, so updateDir still finds the file.
                    String fileName = currentFolderPath + selectedFileName + File.separator;
                    updateDir(fileName, listView, textField);
                }
            }
        });
    }

    /**
     * The work is posted to the FX thread. A folder path is listed and shown in the given text
     * field, an existing file is played if it is mp4 or reported otherwise, and a path that does
     * not exist changes nothing.
     */
    public void updateDir(String fileName, ListView listView, TextField textField) {
        Platform.runLater(new Runnable() {
            public void run() {
                File selectedFile = new File(fileName);
                if (selectedFile.isDirectory()) {
                    textField.setText(fileName);
                    listView.getItems().clear();
                    File[] files = selectedFile.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            if (file.isDirectory()) {
                                listView.getItems().add(listView.getItems().size(), "\uD83D\uDCC1 " + file.getName());
                            } else {
                                listView.getItems().add(listView.getItems().size(), file.getName());
                            }
                        }
                    }
                } else if (selectedFile.isFile()) {
                    // From here on fileName is the bare file name, not the path that was passed
                    // in.
                    String fileName = selectedFile.getName();
                    String fileExtension = fileName.substring(fileName.lastIndexOf(".") + 1,
                            selectedFile.getName().length());

                    try {
                        if ("mp4".equalsIgnoreCase(fileExtension)) {
                            // Turning the path into a file URL escapes characters that Media would
                            // not accept in a raw path.
                            String filePath = selectedFile.toURI().toURL().toExternalForm();
                            if (filePath != null) {
                                Media media = new Media(filePath);
                                // The clip before stops, so two clips never play at once.
                                if (mediaPlayer != null) {
                                    mediaPlayer.dispose();
                                }
                                mediaPlayer = new MediaPlayer(media);
                                mediaView.setMediaPlayer(mediaPlayer);
                                volumeSlider.setValue(mediaPlayer.getVolume() * 100);
                                volumeSlider.valueProperty().addListener(new InvalidationListener() {
                                    public void invalidated(Observable observable) {
                                        mediaPlayer.setVolume(volumeSlider.getValue() / 100);
                                    }
                                });
                                // The clip height is used only as the vertical offset in the fade
                                // key frames below.
                                int h = media.getHeight();
                                Scene scene = mediaView.getScene();

                                // Local clips follow the window size through these bindings, which
                                // processCommand unbinds before it sets fixed sizes for a
                                // download.
                                mediaView.fitWidthProperty().bind(scene.widthProperty());
                                mediaView.fitHeightProperty().bind(scene.heightProperty());
                                slideOut.getKeyFrames().addAll(
                                        new KeyFrame(new Duration(0), new KeyValue(vbox.translateYProperty(), h),
                                                new KeyValue(vbox.opacityProperty(), 0.9)),
                                        new KeyFrame(new Duration(300), new KeyValue(vbox.translateYProperty(), h),
                                                new KeyValue(vbox.opacityProperty(), 0.0)));
                                slideIn.getKeyFrames().addAll(new KeyFrame(new Duration(0), new KeyValue(vbox.translateYProperty(), h),
                                        new KeyValue(vbox.opacityProperty(), 0.0)), new KeyFrame(new Duration(300), new KeyValue(vbox.translateYProperty(), h),
                                        new KeyValue(vbox.opacityProperty(), 0.9)));
                                mediaPlayer.seek(Duration.seconds(0.0));
                                timeChoose();
                                mediaPlayer.play();
                                playBtn.setText("pause");
                            }
                        } else {
                            Stage dialogStage = new Stage();
                            dialogStage.initModality(Modality.WINDOW_MODAL);
                            VBox vbox = new VBox(new Label("Cannot do smth with this file"), new Button("Ok."));
                            vbox.setAlignment(Pos.CENTER);
                            vbox.setPadding(new Insets(15d));
                            dialogStage.setScene(new Scene(vbox));
                            dialogStage.show();
                        }
                    } catch (Exception ex) { throw new RuntimeException(ex);}
                }
            }
        });

    }

    @FXML
    private void handleButtonAction(ActionEvent event) {
        FileChooser fileChooser = new FileChooser();
        FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("Select file (.mp4)", "*.mp4");
        fileChooser.getExtensionFilters().add(filter);
        // A cancelled dialog returns null, and then nothing is loaded.
        File selectedFile = fileChooser.showOpenDialog(null);
        String filePath = selectedFile != null ? selectedFile.toURI().toString() : null;
        if (filePath != null) {
            Media media = new Media(filePath);
            // The clip before stops, so two clips never play at once.
            if (mediaPlayer != null) {
                mediaPlayer.dispose();
            }
            mediaPlayer = new MediaPlayer(media);
            mediaView.setMediaPlayer(mediaPlayer);
            DoubleProperty width = mediaView.fitWidthProperty();
            DoubleProperty height = mediaView.fitHeightProperty();
            // selectDouble follows whichever scene mediaView is in, so the fit size tracks that
            // scene's width and height.
            width.bind(Bindings.selectDouble(mediaView.sceneProperty(), "width"));
            height.bind(Bindings.selectDouble(mediaView.sceneProperty(), "height"));
            volumeSlider.setValue(mediaPlayer.getVolume() * 100);
            volumeSlider.valueProperty().addListener(new InvalidationListener() {
                public void invalidated(Observable observable) {
                    mediaPlayer.setVolume(volumeSlider.getValue() / 100);
                }
            });
            // This path does not seek or set the fade key frames; it only rewires the sliders and
            // starts playback.
            timeChoose();
            mediaPlayer.play();
            playBtn.setText("pause");
        }
    }


    @FXML
    private void stopMedia(ActionEvent event) {
        // This restarts the clip from the beginning at normal speed. Like the other playback
        // buttons it expects a clip to be loaded, since mediaPlayer is null before the first one.
        mediaPlayer.seek(Duration.seconds(0.0));
        timeChoose();
        playBtn.setText("pause");
        mediaPlayer.setRate(1);
        mediaPlayer.play();
    }

    @FXML
    private void slowMedia(ActionEvent event) {
        // The speed buttons set rates of 0.75, 0.5, 1.5, 2 and 1, and any press of play sets the
        // rate back to 1.
        mediaPlayer.setRate(0.75);
    }

    @FXML
    private void verySlowMedia(ActionEvent event) {
        mediaPlayer.setRate(0.5);
    }

    @FXML
    private void fastMedia(ActionEvent event) {
        mediaPlayer.setRate(1.5);
    }

    @FXML
    private void veryFastMedia(ActionEvent event) {
        mediaPlayer.setRate(2);
    }
    @FXML
    private void standartMedia(ActionEvent event) {
        mediaPlayer.setRate(1);
    }

    @FXML
    private void exitMedia(ActionEvent event) {
        System.exit(0);
    }

    @FXML
    void play(ActionEvent event) {
        // The rate is reset before the toggle, so a chosen speed is lost on both pause and resume.
        // Any status other than PLAYING, such as paused or ready, leads to play.
        mediaPlayer.setRate(1);
        MediaPlayer.Status status = mediaPlayer.getStatus();
        if (status == MediaPlayer.Status.PLAYING) {
            mediaPlayer.pause();
            playBtn.setText("play");
        } else {
            mediaPlayer.play();
            playBtn.setText("pause");
        }
    }

    @FXML
    private void preBtnClick(ActionEvent event) {
        // For example, at 25.3 s this seeks to 15.3 s, passed as 15300 ms.
        double d = mediaPlayer.getCurrentTime().toSeconds();
        d -= 10;
        mediaPlayer.seek(new Duration(d * 1000));
    }

    @FXML
    private void nextBtnClick(ActionEvent event) {
        // This jumps forward the same 10 s; at 25.3 s it seeks to 35300 ms.
        double d = mediaPlayer.getCurrentTime().toSeconds();
        d += 10;
        mediaPlayer.seek(new Duration(d * 1000));
    }
}
