/*
 * Runs query files through the shell jar and checks the HTML reports, the counts in the message
 * area, the checks Run makes before it starts, and Cancel. In these query files a line starting
 * with // names a test, the next line is its command and the lines up to the next // are its
 * expected output. shells finds the shell processes started under the test's JVM, so a test can
 * see one start and end.
 */
package application;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

import javafx.scene.control.Button;

class RunTest extends WindowTest {

	@Test
	void runWritesReportsAndCounts() throws Exception {
		Files.copy(SHELL_JAR, dir.resolve("shell.jar"));
		// cat a.txt can read this file only if the shell runs inside testsystem.
		write("testsystem/a.txt", "hello world\n");
		// Three tests: echo <b>& prints <b>&, not the expected <b>, so only it fails and the file
		// passes 2 of 3.
		write("query1.txt", "//echo passes\necho hi there\nhi there\n"
				+ "//escaped text fails\necho <b>&\n<b>\n"
				+ "//cat reads the test system\ncat a.txt\nhello world\n");
		// foo gets "command not found" rather than bar, and the last test passes without a final
		// newline, so query2 passes 1 of 2.
		write("query2.txt", "//unknown command fails\nfoo\nbar\n"
				+ "//two files\ncat a.txt a.txt\nhello world\nhello world");
		start();
		runAll();
		String report1 = Files.readString(dir.resolve("output1.html"));
		assertEquals(2, count(report1, "list-group-item-success"));
		assertEquals(1, count(report1, "list-group-item-danger"));
		// Both the command and the actual output appear HTML-escaped in the report.
		assertTrue(report1.contains("<b>Command: </b>echo &lt;b&gt;&amp;</p>"));
		assertTrue(report1.contains("<b>Actual:</b>\n&lt;b&gt;&amp;\n"));
		String report2 = Files.readString(dir.resolve("output2.html"));
		assertEquals(1, count(report2, "list-group-item-success"));
		assertEquals(1, count(report2, "list-group-item-danger"));
		assertTrue(report2.contains("<b>Actual:</b>\nfoo: command not found\n"));
		String messages = messages();
		assertTrue(messages.contains("begin processing query1.txt...\nfinish processing query1.txt\nPassed: 2/3\n"));
		assertTrue(messages.contains("begin processing query2.txt...\nfinish processing query2.txt\nPassed: 1/2\n"));
		// Both files count as Successful though each had a failing test.
		assertTrue(messages.endsWith("\nEnd Processing System Tests\nSuccessful: 2/2\n"));
		assertEquals("Run", lookup("#runButton").queryButton().getText());
	}

	@Test
	void runNeedsJarTestSystemAndQueryFiles() throws Exception {
		write("query1.txt", "//echo\necho a\na\n");
		// The order of the messages shows the check order: the jar first, then the test system,
		// which is reported even with no query files, then the query files.
		assertEquals("No executable jar file is selected\n", startAndRun());
		Files.copy(SHELL_JAR, dir.resolve("shell.jar"));
		Files.delete(dir.resolve("query1.txt"));
		assertEquals("No test system is selected\n", startAndRun());
		Files.createDirectory(dir.resolve("testsystem"));
		assertEquals("No query files is selected\n", startAndRun());
		// No refused run started a shell.
		assertEquals(0, shells().count());
	}

	@Test
	void cancelStopsWaitingTest() throws Exception {
		Files.copy(SHELL_JAR, dir.resolve("shell.jar"));
		Files.createDirectory(dir.resolve("testsystem"));
		// cat with no file copies its input until that input ends, so the run waits there and the
		// second test is never reached.
		write("query1.txt", "//cat waits on its input\ncat\nx\n//not reached\necho a\na\n");
		start();
		clickOn("#runButton");
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> messages().contains("begin processing"));
		Thread.sleep(500);
		Button run = lookup("#runButton").queryButton();
		assertEquals("Cancel", run.getText());
		// While it waits, exactly one shell runs under the test's JVM.
		assertEquals(1, shells().count());
		clickOn(run);
		WaitForAsyncUtils.waitFor(10, TimeUnit.SECONDS, () -> shells().count() == 0);
		// gives the worker time to post what it still has to say
		Thread.sleep(500);
		WaitForAsyncUtils.waitForFxEvents();
		// The begin line shown earlier is gone, so Cancel leaves only this message.
		assertEquals("Forced Stop Processing\n", messages());
		assertEquals("Run", run.getText());
	}

	private String startAndRun() throws Exception {
		start();
		String messages = clickRun();
		assertEquals("Run", lookup("#runButton").queryButton().getText());
		return messages;
	}

	private static Stream<ProcessHandle> shells() {
		return ProcessHandle.current().descendants()
				.filter(p -> p.info().commandLine().orElse("").contains("shell.jar"));
	}

	private static int count(String text, String part) {
		// With limit -1 a trailing empty piece is kept, so a part at the very end still counts:
		// "axbx" split on x gives a, b and "", which makes 2.
		return text.split(part, -1).length - 1;
	}
}
