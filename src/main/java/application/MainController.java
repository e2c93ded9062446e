package application;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.paint.Color;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

/*
 * This is the main controller class of the application
 * it controls the main window gui execution
 * members:
 * 	private final String initDir: the initDir of AutoTester
 * 	private ListView<String> inputListView: the list view to contain query files
 * 	private Label jarLabel: the label display jar file path
 * 	private Label testSysLabel: the label display test system path
 * 	private Button jarButton: the button to set jar file path
 * 	private Button testSysButton: the button to set test system path
 * 	private Button inputButton: the button to add query files
 * 	private Button runButton: the button to run queries
 * 	private TextArea verbose: the text area to output any messages during processing
 * 	private ObservableList<String> queryList: the ovservable list bind to the list view
 * 	private File jarFile: the jar file 
 * 	private File testSysFolder: the test system folder
 * 	private LinkedList<File> queryFiles: the linked list store all input query files
 * 	private KeyCode pressedKey: the value store last pressed key
 * 	private Thread runningThread: the thread to run query processing
 * 	private Process proc: the process of jar to actually running it
 * 	private BufferedReader outReader: the reader to get stdout stream of executing jar
 *  private BufferedWriter inWriter: the writer to the stdin stream of executing jar
 *  private int numOfScuessTest: the number of success test
 *  private int numOfTest: the number of tests in query file
 *  private int numOfFailedTest: the number of failed tests in query file
 * method:
 * 	public void initialize(URL location, ResourceBundle resources): initialize the gui to set initial state
 *  private void openFilesInit(): initialize opened files
 *  private void selectJar(ActionEvent event): select jar handler
 *  private void selectTestSys(ActionEvent event): select system handler
 *  private void selectFiles(ActionEvent event): select query files handler
 *  private void clearFiles(ActionEvent event): clear button handler
 *  private void deleteSelected(KeyEvent event): delete query file from the list
 *  private void onKeyReleased(KeyEvent event): register released key value
 *  private void onRunClicked(ActionEvent event): run button handler
 * 	private boolean validateSelection(): validate jar, system, data set selection
 *  private void runTest(List<File> queryFiles): run query
 *  private void processQueries(List<File> queryFiles, BufferedReader fromJar, BufferedWriter toJar): process query
 *  private void processQueryFile(BufferedReader fromJar, BufferedWriter toJar, BufferedReader reader, BufferedWriter writer): process query file
 *  private BufferedReader getInputFileReader(String fileName): get input file reader
 *  private BufferedWriter getOutputFileWriter(String fileName): get output file writer
 *  private void resetCurDir(BufferedReader fromJar, BufferedWriter toJar): reset current dir of the running test system
 *  private void clearOutput(BufferedReader fromJar): reset the output of the running test system
 *  private void closeInputAndOutput(BufferedReader reader, BufferedWriter writer): close input and output readers and writers
 *  private void printToVerbose(String message): print output messages
 *  private void writeHtmlHead(BufferedWriter writer, String fileName): write html header to output file
 *  private void writeHtmlTail(BufferedWriter writer): write html tail to output file
 *  private void writeResultToFile(BufferedWriter writer, String comment, String cmd, String expected, String actual, boolean isPassed): write test result of a test to output file
 *  private String escapeHtml(String text): escape text for html output
 */
public class MainController implements Initializable {
	
	private final String initDir = System.getProperty("user.dir");
	@FXML
	private ListView<String> inputListView;
	@FXML
	private Label jarLabel;
	@FXML
	private Label testSysLabel;
	@FXML
	private Button jarButton;
	@FXML
	private Button testSysButton;
	@FXML
	private Button inputButton;
	@FXML
	private Button runButton;
	@FXML
	private TextArea verbose;
	
	private ObservableList<String> queryList = FXCollections.observableArrayList();
	private File jarFile;
	private File testSysFolder;
	private LinkedList<File> queryFiles = new LinkedList<File>();
	private KeyCode pressedKey;
	private Thread runningThread;
	private volatile Process proc;
    private BufferedReader outReader;
    private BufferedWriter inWriter;
    private int numOfScuessTest;
    private int numOfTest;
    private int numOfFailedTest;
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		inputListView.setItems(queryList);
		jarLabel.setTextFill(Color.RED);
		testSysLabel.setTextFill(Color.RED);
		verbose.textProperty().addListener(new ChangeListener<String>() {
			@Override
			public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
				// Keeps the message area scrolled to the newest line.
				verbose.setScrollTop(Double.MAX_VALUE);
			}
		});
		// Deferred until after layout, so the button keeps the width it had with its FXML text
		// when changed to "Run".
		Platform.runLater(() -> {
			runButton.setPrefWidth(runButton.getWidth());
			runButton.setText("Run");
			});
		openFilesInit();
	}
	
	private void openFilesInit() {
		File dir = new File(initDir);
		File[] selectedFiles = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				return name.endsWith(".jar");
			}
		});
		// Picks the first jar in the start directory whose name does not contain "AutoTester". The
		// order comes from listFiles and is not fixed.
		if (selectedFiles.length > 0) {
			for (File file : selectedFiles) {
				if (!file.getName().contains("AutoTester")) {
					this.jarFile = file;
					jarLabel.setText(file.getName());
					jarLabel.setTextFill(Color.BLUE);
					break;
				}
			}
		}
		selectedFiles = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				if (name.contains("system") && new File(dir, name).isDirectory()) {
					return true;
				} else {
					return false;
				}
			}
		});
		if (selectedFiles.length > 0) {
			// Only the first directory whose name contains "system" is used.
			this.testSysFolder = selectedFiles[0];
			testSysLabel.setText(selectedFiles[0].getName());
			testSysLabel.setTextFill(Color.BLUE);
		}
		selectedFiles = dir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Auto-loads every "query*.txt" in the start directory into the list.
				if (name.startsWith("query") && name.endsWith(".txt")) {
					return true;
				} else {
					return false;
				}
			}
		});
		if (selectedFiles.length > 0) {
			for (File file : selectedFiles) {
				queryFiles.add(file);
				inputListView.getItems().add(file.getName());
			}
		}
		
	}
	
	@FXML
	private void selectJar(ActionEvent event) {
		FileChooser fileChooser = new FileChooser();
		//set title of the dialog box
		fileChooser.setTitle("Open Executable Jar");
		//set initial directory for the file chooser
		fileChooser.setInitialDirectory(new File(initDir));
		//set extension filter to restrict files select in the dialog box
		fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("*.jar", "*.jar"));
		//create a dialog box to select a file
		File selectedFile = fileChooser.showOpenDialog(null);
		//validate the selection and perform effect to the gui
		if (selectedFile != null) {
			jarFile = selectedFile;
			jarLabel.setText(selectedFile.getName());
			jarLabel.setTextFill(Color.BLUE);
		} else {
			// Cancelling the dialog clears an earlier choice instead of keeping it.
			jarFile = null;
			jarLabel.setText("No executable jar selected");
			jarLabel.setTextFill(Color.RED);
		}
		
	}
	
	@FXML
	private void selectTestSys(ActionEvent event) {
		DirectoryChooser dirChooser = new DirectoryChooser();
		//set title of the dialog box
		dirChooser.setTitle("Open Test System");
		//set initial directory for the directory chooser
		dirChooser.setInitialDirectory(new File(initDir));
		//create a dialog box to select a folder
		File selectedFile = dirChooser.showDialog(null);
		//validate the selection and perform effect to the gui
		if (selectedFile != null) {
			testSysFolder = selectedFile;
			testSysLabel.setText(selectedFile.getName());
			testSysLabel.setTextFill(Color.BLUE);
		} else {
			// Cancelling the dialog clears an earlier choice here as well.
			testSysFolder = null;
			testSysLabel.setText("No test system selected");
			testSysLabel.setTextFill(Color.RED);
		}
		
	}
	
	@FXML
	private void selectFiles(ActionEvent event) {
		FileChooser fileChooser = new FileChooser();
		//set title of the dialog box
		fileChooser.setTitle("Open Files");
		//set initial directory for the file chooser
		fileChooser.setInitialDirectory(new File(initDir));
		//set extension filter to restrict files select in the dialog box
		fileChooser.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("*.txt", "*.txt"));
		//create a dialog box allow to select multiple file
		List<File> selectedFiles = fileChooser.showOpenMultipleDialog(null);
		//validate the selection and perform effect to the gui
		if (selectedFiles != null) {
			for (File file : selectedFiles) {
				queryFiles.add(file);
				inputListView.getItems().add(file.getName());
			}
		}
	}
	
	@FXML
	private void clearFiles(ActionEvent event) {
		// Both lists must be cleared together to keep their indices aligned for deleteSelected.
		queryList.clear();
		queryFiles.clear();
	}
	
	@FXML
	private void deleteSelected(KeyEvent event) {
		// pressedKey blocks key repeat: only the first DELETE press removes an item until
		// onKeyReleased clears the flag.
		if (pressedKey == null && event.getCode() == KeyCode.DELETE) {
			@SuppressWarnings("unchecked")
			ListView<String> listView = (ListView<String>) event.getSource();
			int selectedIdx = listView.getSelectionModel().getSelectedIndex();
			if (selectedIdx != -1) {
				// When the last row is deleted, selection moves up one row. Deleting the only row
				// selects -1, which leaves nothing selected.
				int newSelectedIdx = 
						(selectedIdx == listView.getItems().size() - 1)
						? selectedIdx - 1 : selectedIdx;
				listView.getItems().remove(selectedIdx);
				listView.getSelectionModel().select(newSelectedIdx);
				// Removes by index, which relies on queryFiles and the list items always being in
				// the same order and of the same size.
				queryFiles.remove(selectedIdx);
			}
			pressedKey = event.getCode();
		}
		
	}
	
	@FXML
	private void onKeyReleased(KeyEvent event) {
		pressedKey = null;
	}
	
	@FXML
	private void onRunClicked(ActionEvent event) {
		verbose.clear();
		// The button text is the run state: "Run" means idle and "Cancel" means a test thread is
		// active.
		if (runButton.getText().equals("Run")) {
			if (!validateSelection()) {
				return;
			}
			runButton.setText("Cancel");
			// The run works on a copy, so Clear and Delete under way change only the list.
			List<File> files = new LinkedList<File>(queryFiles);
			runningThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					runTest(files);
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							runButton.setText("Run");
						}
					});
				}
			});
			// Daemon thread, so an unfinished run does not keep the JVM alive after the window
			// closes.
			runningThread.setDaemon(true);
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {}
			runningThread.start();
		} else {
			runButton.setText("Run");
			// Cancel interrupts first, so the worker takes the failed reads that follow as a cancel.
			// Destroying the process and closing its streams unblocks those reads; interrupt alone
			// would not.
			runningThread.interrupt();
			// proc is null, or the last run's, until the worker has started its own, which it then stops.
			if (proc != null) {
				proc.destroy();
			}
			closeInputAndOutput(outReader, inWriter);
			printToVerbose("Forced Stop Processing");
		}
		
	}
	
	private boolean validateSelection() {
		if (jarFile == null) {
			verbose.appendText("No executable jar file is selected\n");
			return false;
		}
		if (testSysFolder == null) {
			verbose.appendText("No test system is selected\n");
			return false;
		}
		// All three inputs are required before a run starts. Messages are written directly because
		// this runs on the FX thread.
		if (queryFiles == null || queryFiles.size() == 0) {
			verbose.appendText("No query files is selected\n");
			return false;
		}
		return true;
	}
	
	private void runTest(List<File> queryFiles) {
		String[] cmd;
		// This run's own process and streams: after a cancel, a new run sets the fields.
		Process proc;
		try {
			cmd = new String[] {"java", "-jar", jarFile.getCanonicalPath()};
			proc = this.proc = Runtime.getRuntime().exec(cmd);
		} catch (IOException e) {
			// runTest runs on the worker thread, so its messages go through printToVerbose.
			printToVerbose("unable to execute jar file");
			return;
		}
		// A cancel that came before the process existed could not destroy it.
		if (Thread.currentThread().isInterrupted()) {
			proc.destroy();
			return;
		}
		BufferedReader outReader = this.outReader = new BufferedReader(new InputStreamReader(proc.getInputStream()));
        BufferedWriter inWriter = this.inWriter = new BufferedWriter(new OutputStreamWriter(proc.getOutputStream()));
        try {
        	// Order matters: the banner must be drained before the first cd, or the cd's prompt
        	// wait would stop at the banner prompt instead.
        	clearOutput(outReader);
			resetCurDir(outReader,inWriter);
		} catch (IOException e) {
			if (!Thread.currentThread().isInterrupted()) {
				printToVerbose("error accessing outputstream of jar");
			}
			proc.destroy();
			return;
		}
        // The counter is reset for each run. numOfTest and numOfFailedTest are reset per file in
        // processQueryFile.
        numOfScuessTest = 0;
		processQueries(queryFiles, outReader, inWriter);
		closeInputAndOutput(outReader, inWriter);
		proc.destroy();
		if (!Thread.currentThread().isInterrupted()) {
			printToVerbose("\nEnd Processing System Tests\n" + "Successful: " + numOfScuessTest + "/" + queryFiles.size());
		}
	}
	
	private void processQueries(List<File> queryFiles, BufferedReader fromJar, BufferedWriter toJar) {
		for (int i = 0; i < queryFiles.size(); ++i) {
			// Cancellation is checked only between files and before processing. A file already
			// running stops when the process is destroyed and the next read fails.
			if (Thread.currentThread().isInterrupted()) {
				return;
			}
			printToVerbose("begin processing " + queryFiles.get(i).getName() + "...");
			// The output name maps "queryN.txt" to "outputN.html" in initDir. Two query files with
			// the same name from different folders write to the same report.
			String outFileName = queryFiles.get(i).getName().replace(".txt", "").replace("query", "output") + ".html";
			BufferedWriter writer = getOutputFileWriter(initDir + "/" + outFileName);
			if (writer == null) {
				printToVerbose("*error creating output file");
				return;
			}
			try {
				writeHtmlHead(writer, queryFiles.get(i).getName());
			} catch (IOException ioe) {}
			BufferedReader reader = null;
			try {
				reader = getInputFileReader(queryFiles.get(i).getCanonicalPath());
			} catch (IOException ioe) {}
			if (reader == null) {
				printToVerbose("*error opening " + queryFiles.get(i).getName());
				try {
					writeHtmlTail(writer);
					writer.close();
					File file = new File(outFileName);
					file.delete();
				} catch (IOException e) {}
				return;
			}
			if (Thread.currentThread().isInterrupted()) {
				closeInputAndOutput(reader, writer);
				return;
			}
			try {
				processQueryFile(fromJar, toJar, reader, writer);
				// This counts query files that ran to the end without an IOException, not passed
				// tests. The summary therefore reports files out of queryFiles.size().
				++numOfScuessTest;
				printToVerbose("finish processing " + queryFiles.get(i).getName());
				printToVerbose("Passed: " + (numOfTest - numOfFailedTest) + "/" + numOfTest);
			} catch (IOException ioe) {
				// An IOException caused by cancel is expected, so it is reported only when the run
				// was not interrupted.
				if (!Thread.currentThread().isInterrupted()) {
					printToVerbose("*error processing " + queryFiles.get(i).getName());
				}
			}
			try {
				writeHtmlTail(writer);
			} catch (IOException ioe) {}
			closeInputAndOutput(reader, writer);
		}
	}
	
	private void processQueryFile(BufferedReader fromJar, BufferedWriter toJar,
								BufferedReader reader,
								BufferedWriter writer) throws IOException {	
		numOfTest = 0;
		numOfFailedTest = 0;
		String line = reader.readLine();
		while (line != null) {
			String cmd;
// 			ensure current working directory of test system is unchanged for each test
			resetCurDir(fromJar, toJar);
			
//			get comment line starts with "//"
			if (!line.startsWith("//")) {
				throw new IOException();
			}
			String comment = line.replaceFirst("//", ""); 
			
//			get command line
			line = reader.readLine();
			if (line == null) {
				throw new IOException();
			}
			cmd = line;
			// The command is sent before the expected lines are read, so the jar may already be
			// writing output while this method is still parsing the file.
			toJar.write(line + "\n");
			toJar.flush();
			
//			get expected start after next "//"
			line = reader.readLine();
			String expected = "";
			//expected are terminated by next "//" or end of file
			while (line != null && !line.startsWith("//")) {
				expected = expected + line + "\n";
				line = reader.readLine();
			}
			//discard last added '\n'
			if (!expected.isEmpty()) {
				// Removes the single trailing newline added by the loop, so that "x\ny\n" becomes
				// "x\ny" and matches the trimmed actual output.
				expected = expected.substring(0, expected.length() - 1);
			}
			
//			get actual output
			String actual = "";
			int character;
			while ((character = fromJar.read()) != -1) {
				actual = actual + (char)character;
			  //if character equals '>' and current is not ready to read, 
			  //prompt symbol of test system is met
				if (character == '>' && !fromJar.ready()) {
					break;
				}
			}
			//get section from start to last '\n' occurrence
			int lastNewLine = actual.lastIndexOf('\n');
			if (lastNewLine >= 0) {
				actual = actual.substring(0, lastNewLine);
			}
			
			if (expected.equals(actual)) {
				writeResultToFile(writer, comment, cmd, expected, actual, true);
			} else {
				++numOfFailedTest;
				writeResultToFile(writer, comment, cmd, expected, actual, false);
			}
			++numOfTest;
		}
	}
	
	private BufferedReader getInputFileReader(String fileName) {
		Path path = Paths.get(fileName);
		try {
			return Files.newBufferedReader(path);
		} catch (IOException e) {
			return null;
		}
	}
	
	private BufferedWriter getOutputFileWriter(String fileName) {
		Path path = Paths.get(fileName);
		try {
			return Files.newBufferedWriter(path);
		} catch (IOException e) {
			return null;
		}
	}
	
	/**
	 * Sends one "cd" into the test system and then discards output up to and including the first
	 * '>'. A '>' printed by the cd itself would end the wait early.
	 */
	private void resetCurDir(BufferedReader fromJar, BufferedWriter toJar) throws IOException {
  	//set main directory
    	toJar.write(("cd " + testSysFolder.getCanonicalPath() + "\n"));
      toJar.flush();
      int character = 0;
      while ((character = fromJar.read()) != -1) {
        if (character == '>') {
          break;
        }
      }
	}
	
	/**
	 * Discards start-up output up to the first prompt, so that the first test's actual output does
	 * not include the banner. It also returns on end of stream.
	 */
	private void clearOutput(BufferedReader fromJar) throws IOException {
		int readInput = 0;
		while ((readInput = fromJar.read()) != -1) {
			//wait until prompt of test system occurs
			if (readInput == '>') {
				break;
			}
		}
	}
	
	/**
	 * Flushes the writer before closing it and ignores any close errors, so a failure on one
	 * stream never skips the other.
	 */
	private void closeInputAndOutput(BufferedReader reader, BufferedWriter writer) {
		if (reader != null) {
			try {
				reader.close();
			} catch (IOException e) {}
		}
		if (writer != null) {
			try {
				writer.flush();
				writer.close();
			} catch (IOException e) {}			
		}
	}
	
	/**
	 * Posts the text to the FX thread, so it is safe to call from the worker.
	 */
	private void printToVerbose(String message) {
		Platform.runLater(() -> {
			verbose.appendText(message + "\n");
			});
	}
	
	private void writeHtmlHead(BufferedWriter writer, String fileName) throws IOException {
		if (writer == null) {
			return;
		}
		writer.write("<!DOCTYPE html>  \n"
				+ "<html lang=\"en\">  \n"
				+ "<head>  \n"
				+ "<meta charset=\"utf-8\">  \n"
				+ "<title>AutoTester Alpha</title>  \n"
				+ "<meta name=\"viewport\" content=\"width=device-width,initial-scale=1\">  \n"
				+ "<script src=\"https://ajax.googleapis.com/ajax/libs/jquery/2.2.0/jquery.min.js\"></script>  \n"
				+ "<script src=\"https://maxcdn.bootstrapcdn.com/bootstrap/3.3.7/js/bootstrap.min.js\"></script>  \n"
				+ "<link rel=\"stylesheet\" type=\"text/css\" href=\"http://maxcdn.bootstrapcdn.com/bootstrap/3.3.7/css/bootstrap.min.css\">  \n"
				+ "</head>  \n"
				+ "<body>  \n"
				+ "<div class=\"container\">\n");
		writer.write("<h3>CS4218 - Analysis of the Testing of " + escapeHtml(fileName) + "</h3>\n");
		writer.write("<div class=\"panel-group\">\n\n");
	}
	
	private void writeHtmlTail(BufferedWriter writer) throws IOException {
		if (writer == null) {
			return;
		}
		writer.write("</div></div></div></body></html>");
	}
	
	private void writeResultToFile(BufferedWriter writer, String comment, 
						String cmd, String expected, String actual, boolean isPassed) throws IOException {
		if (writer == null) {
			return;
		}
		if (isPassed) {
			// numOfTest is still the zero-based index of this test when this is written, so each
			// collapse id is unique within one report.
			writer.write("<div a data-toggle=\"collapse\" href=\"#collapse" 
					+ numOfTest + "\" class=\"list-group-item list-group-item-success\">\n");
		} else {
			writer.write("<div a data-toggle=\"collapse\" href=\"#collapse" 
					+ numOfTest + "\" class=\"list-group-item list-group-item-danger\">\n");
		}
		writer.write("<h4 class=\"list-group-item-heading\">" + escapeHtml(comment) + "</h4>\n");
		writer.write("<p class=\"list-group-item-text\"><b>Command: </b>" +
					escapeHtml(cmd) + "</p></a></div>\n");
		writer.write("<div id=\"collapse" + numOfTest + "\" class=\"panel-collapse collapse\">\n");
		writer.write("<ul class=\"list-group\"><pre class=\"list-group-item\">\n");
		writer.write("<b>Expected:</b>\n");
		writer.write(escapeHtml(expected) + "\n");
		writer.write("</pre><pre class=\"list-group-item\">");
		writer.write("<b>Actual:</b>\n");
		writer.write(escapeHtml(actual) + "\n");
		writer.write("</pre></ul></div>\n\n");
	}
	
	//escape test data so it is shown as text in the html report
	private String escapeHtml(String text) {
		if (text == null) {
			return null;
		}
		// "&" is replaced first so that the entities added for "<" and ">" are not escaped a
		// second time.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
