// Stand-in for the command-shell jar that AutoTester tests: a small shell that reads one command a
// line from standard input and writes all its output to standard output, then a prompt "DIR>".
// Commands: cd DIR, echo ARGS, cat [FILE...]. Built into target/shell.jar by the Maven build.
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class Shell {

	private static Path curDir = Paths.get("").toAbsolutePath();
	private static final BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	// not flushed by println, so output and prompt leave together
	private static final PrintStream out = new PrintStream(new BufferedOutputStream(new FileOutputStream(FileDescriptor.out), 65536), false);

	public static void main(String[] args) throws IOException {
		out.println("Stand-in shell");
		String line = "";
		while (line != null) {
			out.print(curDir + ">");
			out.flush();
			line = in.readLine();
			if (line != null && !line.isBlank()) {
				run(line.trim());
			}
		}
	}

	private static void run(String line) throws IOException {
		String[] words = line.split("\\s+");
		String rest = line.substring(words[0].length()).trim();
		switch (words[0]) {
		case "cd":
			// the folder may hold spaces, so the whole rest of the line names it
			Path dir = curDir.resolve(rest).normalize();
			if (Files.isDirectory(dir)) {
				curDir = dir;
			} else {
				out.println("cd: no such folder: " + rest);
			}
			break;
		case "echo":
			out.println(String.join(" ", rest.split("\\s+")));
			break;
		case "cat":
			if (words.length == 1) {
				// copies standard input until it ends
				for (String input = in.readLine(); input != null; input = in.readLine()) {
					out.println(input);
					out.flush();
				}
			}
			for (int i = 1; i < words.length; i++) {
				Path file = curDir.resolve(words[i]);
				if (Files.isRegularFile(file)) {
					out.write(Files.readAllBytes(file));
				} else {
					out.println("cat: no such file: " + words[i]);
				}
			}
			break;
		default:
			out.println(words[0] + ": command not found");
		}
	}
}
