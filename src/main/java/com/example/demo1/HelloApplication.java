/*
 * Launches the program: start loads hello-view.fxml into a 1000 by 650 scene titled "Media
 * player", then calls the controller's setAllColors, getDrives and goToDirectory in that order
 * before the stage is shown.
 */
package com.example.demo1;

import java.io.IOException;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class HelloApplication extends Application {
    @Override
    public void start(Stage stage) throws IOException {
        FXMLLoader fxmlLoader = new FXMLLoader(HelloApplication.class.getResource("hello-view.fxml"));
        Scene scene = new Scene(fxmlLoader.load(), 1000, 650);
        HelloController controller = fxmlLoader.getController();
        controller.setAllColors();
        controller.getDrives();
        controller.goToDirectory();
        stage.setTitle("Media player");
        stage.setScene(scene);
        stage.show();
    }

    public static void main(String[] args) {
        launch();
    }
}
