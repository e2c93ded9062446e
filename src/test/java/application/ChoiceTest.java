/*
 * Drives the window's choices of jar, test system folder and query files through the real native
 * file dialogs, answered by xdotool at the X level, and edits the query list with Clear and the
 * Delete key. Each test lays out a start folder, starts the window, changes one choice, then
 * either runs and reads the summary in the message area or checks what Run says once the choice is
 * gone. dialog starts xdotool before it clicks, so the search is already waiting when the dialog
 * shows, then waits until the dialog's window has left the screen.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.testfx.matcher.control.LabeledMatchers;
import org.testfx.util.WaitForAsyncUtils;

import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.paint.Color;

class ChoiceTest extends WindowTest {

	@Test
	void chooseJarOrCancel() throws Exception {
		// The only jar is in other/, so the run below can pass only through the jar chosen in the
		// dialog.
		Files.createDirectory(dir.resolve("testsystem"));
		write("query1.txt", "//echo\necho a\na\n");
		Files.createDirectory(dir.resolve("other"));
		Files.copy(SHELL_JAR, dir.resolve("other/mine.jar"));
		start();
		// the dialog opens in the start folder, so a relative name finds the jar
		choose("#jarButton", "Open Executable Jar", "other/mine.jar");
		assertLabel("#jarLabel", "mine.jar", Color.BLUE);
		runAll();
		assertTrue(messages().contains("Passed: 1/1"));
		// Escape cancels, and the test expects a cancel to drop the earlier choice rather than
		// keep mine.jar.
		dialog("#jarButton", "Open Executable Jar", "key", "Escape");
		assertLabel("#jarLabel", "No executable jar selected", Color.RED);
		// The whole message area is compared, so this also shows that the earlier run's messages
		// were cleared.
		assertEquals("No executable jar file is selected\n", clickRun());
	}

	@Test
	void chooseTestSystemOrCancel() throws Exception {
		Files.copy(SHELL_JAR, dir.resolve("shell.jar"));
		write("files/a.txt", "hello\n");
		// No testsystem folder exists, so cat finds a.txt only if the shell runs in the chosen
		// folder.
		write("query1.txt", "//cat a file of the chosen folder\ncat a.txt\nhello\n");
		start();
		choose("#testSysButton", "Open Test System", "files");
		assertLabel("#testSysLabel", "files", Color.BLUE);
		runAll();
		assertTrue(messages().contains("Passed: 1/1"));
		dialog("#testSysButton", "Open Test System", "key", "Escape");
		assertLabel("#testSysLabel", "No test system selected", Color.RED);
		assertEquals("No test system is selected\n", clickRun());
	}

	@Test
	void addSeveralQueryFiles() throws Exception {
		Files.copy(SHELL_JAR, dir.resolve("shell.jar"));
		Files.createDirectory(dir.resolve("testsystem"));
		write("queries/q1.txt", "//echo\necho a\na\n");
		write("queries/q2.txt", "//echo\necho b\nb\n");
		start();
		// The start folder holds no query files of its own, so the list starts empty and a cancel
		// keeps it so.
		dialog("#inputButton", "Open Files", "key", "Escape");
		assertTrue(list().getItems().isEmpty());
		// opens the folder, then takes all its files
		dialog("#inputButton", "Open Files", "key", "ctrl+l", "type", "--delay", "30", "--args", "1", "queries/", "sleep", "0.5",
				"key", "Delete", "Return", "sleep", "1", "key", "ctrl+a", "Return");
		assertEquals(Set.of("q1.txt", "q2.txt"), new HashSet<>(list().getItems()));
		runAll();
		assertTrue(messages().contains("begin processing q1.txt..."));
		assertTrue(messages().contains("begin processing q2.txt..."));
		assertTrue(messages().endsWith("Successful: 2/2\n"));
	}

	@Test
	void clearEmptiesTheRun() throws Exception {
		Files.copy(SHELL_JAR, dir.resolve("shell.jar"));
		Files.createDirectory(dir.resolve("testsystem"));
		// Empty query files still fill the list at start, giving Clear something to remove.
		write("query1.txt", "");
		write("query2.txt", "");
		start();
		clickOn("Clear");
		assertTrue(list().getItems().isEmpty());
		assertEquals("No query files is selected\n", clickRun());
	}

	@Test
	void heldDeleteKeyRemovesOneFileFromTheRun() throws Exception {
		Files.copy(SHELL_JAR, dir.resolve("shell.jar"));
		Files.createDirectory(dir.resolve("testsystem"));
		for (int i = 1; i <= 3; i++) {
			write("query" + i + ".txt", "//echo\necho a\na\n");
		}
		start();
		List<String> names = new ArrayList<>(list().getItems());
		// Names are copied before the deletion, and the third row is clicked by its text.
		clickOn(lookup(".list-cell").match(LabeledMatchers.hasText(names.get(2))).queryLabeled());
		// held for a second, the key repeats its press as X sends it
		assertEquals(0, new ProcessBuilder("xdotool", "keydown", "Delete", "sleep", "1", "keyup", "Delete").start().waitFor());
		WaitForAsyncUtils.waitForFxEvents();
		// Only the clicked row goes though the press repeated, and the first two keep their order.
		assertEquals(names.subList(0, 2), list().getItems());
		// deleting the last row selects the one above it
		assertEquals(1, list().getSelectionModel().getSelectedIndex());
		runAll();
		assertTrue(messages().contains("begin processing " + names.get(0)));
		assertTrue(messages().contains("begin processing " + names.get(1)));
		// The removed file is not named anywhere in the messages, not even in a begin line.
		assertFalse(messages().contains(names.get(2)));
		assertTrue(messages().endsWith("Successful: 2/2\n"));
	}

	// clicks the button and answers its native dialog at the X level, as a user types into it
	private void dialog(String button, String title, String... keys) throws Exception {
		// The anchors make the regular expression match the whole title, not just a window whose
		// title contains it.
		String name = "^" + title + "$";
		List<String> command = new ArrayList<>(List.of("xdotool", "search", "--sync", "--onlyvisible", "--name", name,
				"windowfocus", "%1", "sleep", "0.5"));
		command.addAll(List.of(keys));
		Process xdotool = new ProcessBuilder(command).inheritIO().start();
		clickOn(button);
		// A false result means xdotool is still searching or typing after 30 seconds, and the test
		// fails.
		assertTrue(xdotool.waitFor(30, TimeUnit.SECONDS));
		// the dialog's window goes once the handler has its answer, and the handler ends before
		// the next FX event
		ProcessBuilder find = new ProcessBuilder("xdotool", "search", "--onlyvisible", "--name", name);
		// Without --sync the search exits non-zero at once when no visible window matches, so the
		// poll ends when the dialog has gone, or fails after 10 seconds.
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> find.start().waitFor() != 0);
		WaitForAsyncUtils.waitForFxEvents();
	}

	// types a path into the dialog's location bar, drops what it completes, and takes it
	private void choose(String button, String title, String path) throws Exception {
		// The same key sequence as for a folder: location bar, the path, Delete for the
		// completion, Return to take it.
		dialog(button, title, "key", "ctrl+l", "type", "--delay", "30", "--args", "1", path, "sleep", "0.5", "key", "Delete", "Return");
	}

	private void assertLabel(String query, String text, Color color) {
		Label label = lookup(query).queryAs(Label.class);
		assertEquals(text, label.getText());
		// The tests expect blue for a chosen item and red for none.
		assertEquals(color, label.getTextFill());
	}

	private ListView<String> list() {
		return lookup("#inputListView").queryListView();
	}
}
