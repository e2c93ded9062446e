/*
 * Loads Main.fxml from this class's package as the root of the primary stage's scene, titles the
 * window AutoTester and shows it, while main hands its arguments to JavaFX's launch, which calls
 * start.
 */
package application;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

// Starts the application with the main window of MainController
public class Main extends Application {

	@Override
	public void start(Stage primaryStage) throws Exception {
		primaryStage.setScene(new Scene(FXMLLoader.load(getClass().getResource("Main.fxml"))));
		primaryStage.setTitle("AutoTester");
		primaryStage.show();
	}

	public static void main(String[] args) {
		launch(args);
	}
}
