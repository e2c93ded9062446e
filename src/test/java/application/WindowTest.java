package application;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import javafx.scene.control.TextArea;

// Starts application.Main in a start folder of the test's own and reads its window
abstract class WindowTest extends FxRobot {

	// the stand-in shell that the build makes from stubs/
	static final Path SHELL_JAR = Paths.get("target", "shell.jar").toAbsolutePath();

	/**
	 * JUnit gives each test a fresh folder and deletes it afterwards.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void registerStage() throws Exception {
		// The primary stage has to be registered before setupApplication can start Main into it.
		FxToolkit.registerPrimaryStage();
	}

	@AfterEach
	void closeWindow() throws Exception {
		// Closes this test's window so none is left for the next test.
		FxToolkit.cleanupStages();
	}

	// writes a file below the start folder, with its folders
	Path write(String name, String text) throws IOException {
		Path file = dir.resolve(name);
		Files.createDirectories(file.getParent());
		return Files.writeString(file, text);
	}

	// the controller reads user.dir when it is created
	void start() throws Exception {
		System.setProperty("user.dir", dir.toString());
		FxToolkit.setupApplication(Main.class);
		WaitForAsyncUtils.waitForFxEvents();
	}

	String messages() {
		return lookup("#verbose").queryAs(TextArea.class).getText();
	}

	// clicks Run when no run can start, and reads what it says
	String clickRun() {
		clickOn("#runButton");
		WaitForAsyncUtils.waitForFxEvents();
		return messages();
	}

	// clicks Run and waits for the run's summary
	void runAll() throws Exception {
		clickOn("#runButton");
		// Every run that starts ends with this summary; waitFor throws if it has not come within
		// 30 seconds.
		WaitForAsyncUtils.waitFor(30, TimeUnit.SECONDS, () -> messages().contains("Successful:"));
		WaitForAsyncUtils.waitForFxEvents();
	}
}
