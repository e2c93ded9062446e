/*
 * Checks what the window takes from its start folder: shell.jar as the jar although AutoTester.jar
 * is also there, the testsystem folder, and query1.txt and query2.txt but not notes.txt, with the
 * Run button labelled Run. The files can be empty, since nothing is run.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;

class StartTest extends WindowTest {

	@Test
	void loadsJarTestSystemAndQueryFilesFromStartFolder() throws Exception {
		write("shell.jar", "");
		write("AutoTester.jar", "");
		Files.createDirectory(dir.resolve("testsystem"));
		write("query1.txt", "");
		write("query2.txt", "");
		write("notes.txt", "");
		start();
		assertEquals("shell.jar", lookup("#jarLabel").queryAs(Label.class).getText());
		assertEquals("testsystem", lookup("#testSysLabel").queryAs(Label.class).getText());
		ListView<?> list = lookup("#inputListView").queryListView();
		assertEquals(2, list.getItems().size());
		assertEquals(Set.of("query1.txt", "query2.txt"), new HashSet<>(list.getItems()));
		assertEquals("Run", lookup("#runButton").queryAs(Button.class).getText());
	}
}
