/*
 * Exercises the MySQL actions end to end against a live server. Most tests first build a database
 * through the mysql client as root, then fill in an action through its numbered setters, call
 * execute() and check the ActionResult. The effect is then checked through a written file, the
 * action's output getter, or the table read back through sql(). The helpers form one chain:
 * database() builds a script for sql(), sql() hands a mysql command line to run(), and run() fails
 * the test on any nonzero exit. All tests use the one server, so stopServiceThenStartService must
 * leave it running for whichever test comes next.
 */
package com.ca.mysql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.nolio.platform.shared.api.ActionResult;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Drives each action as the platform does, against the MariaDB that stubs/host-setup starts, as rdk/secret.
 */
class MySQLActionsTest {

	/**
	 * PEOPLE serves both as setup for import and upload and as the head of DUMP, which also
	 * inserts two rows; ROWS is those two rows as `mysql --batch --skip-column-names` prints them,
	 * tab-separated with a trailing newline, and is also the tab-separated input that import and
	 * upload load.
	 */
	private static final String PEOPLE = "CREATE TABLE people (id INT, name VARCHAR(20));";
	private static final String DUMP = PEOPLE + "\nINSERT INTO people VALUES (1,'ann'),(2,'bob');\n";
	private static final String ROWS = "1\tann\n2\tbob\n";

	/**
	 * JUnit makes a new folder for each test method and deletes it afterwards.
	 */
	@TempDir
	Path tmp;

	/**
	 * Set again before every test, so no test sees another's files.
	 */
	Path dir;

	/** Every file path in the tests has a space in it. */
	@BeforeEach
	void directoryWithSpace() throws IOException {
		// createDirectory throws if the folder exists; the folder is new for each test because tmp
		// is.
		dir = Files.createDirectory(tmp.resolve("rdk files"));
	}

	@Test
	void backupDumpsTableWithItsRows() throws Exception {
		database("bk", DUMP);
		MySQLBackup action = new MySQLBackup();
		action.setusername2("rdk");
		action.setpassword3("secret");
		action.setdatabasename5("bk");
		action.settablename6("people");
		action.setfilepath7(dir.resolve("bk.sql").toString());
		assertSucceeded(action.execute());
		String dump = Files.readString(dir.resolve("bk.sql"));
		// mysqldump quotes identifiers with backticks and writes the rows as one multi-row INSERT,
		// which is why each row is matched as "(1,'ann')" rather than as a whole statement.
		assertTrue(dump.contains("CREATE TABLE `people`"), dump);
		assertTrue(dump.contains("(1,'ann')") && dump.contains("(2,'bob')"), dump);
	}

	@Test
	void backupAllDatabasesDumpsEachDatabase() throws Exception {
		database("all_a", "");
		database("all_b", "");
		MySQLBackupAllDatabases action = new MySQLBackupAllDatabases();
		action.setusername2("rdk");
		action.setpassword3("secret");
		action.setfilepath5(dir.resolve("all.sql").toString());
		assertSucceeded(action.execute());
		String dump = Files.readString(dir.resolve("all.sql"));
		// (?s) lets .* run across lines, while [^\n]* keeps the name on the same line as CREATE
		// DATABASE and still allows text such as IF NOT EXISTS between them.
		assertTrue(dump.matches("(?s).*CREATE DATABASE[^\n]*`all_a`.*"), "all_a");
		assertTrue(dump.matches("(?s).*CREATE DATABASE[^\n]*`all_b`.*"), "all_b");
	}

	@Test
	void importLoadsFileIntoTableNamedAfterIt() throws Exception {
		// The table is created empty; the file is named people.txt so that its rows land in table
		// people.
		database("imp", PEOPLE);
		Files.writeString(dir.resolve("people.txt"), ROWS);
		MySQLImport action = new MySQLImport();
		action.setusername2("rdk");
		action.setpassword3("secret");
		// --local makes the client read the file and send its contents, instead of the server
		// opening the path itself.
		action.setoptions4("--local");
		action.setdatabasename5("imp");
		action.setfilepath6(dir.resolve("people.txt").toString());
		assertSucceeded(action.execute());
		assertEquals(ROWS, sql("SELECT * FROM imp.people ORDER BY id"));
	}

	@Test
	void restoreRunsDumpIntoDatabase() throws Exception {
		// The database starts empty; DUMP itself creates the table.
		database("rs", "");
		Files.writeString(dir.resolve("rs.sql"), DUMP);
		MySQLRestore action = new MySQLRestore();
		action.setusername2("rdk");
		action.setpassword3("secret");
		action.setdatabasename5("rs");
		action.setfilepath6(dir.resolve("rs.sql").toString());
		assertSucceeded(action.execute());
		assertEquals(ROWS, sql("SELECT * FROM rs.people ORDER BY id"));
	}

	@Test
	void restoreFromArchiveUnpacksDumpIntoDatabase() throws Exception {
		database("rsa", "");
		// Closing the stream writes the gzip trailer, which must happen before the action reads
		// the archive.
		try (OutputStream out = new GZIPOutputStream(Files.newOutputStream(dir.resolve("rsa.sql.gz")))) {
			out.write(DUMP.getBytes(StandardCharsets.UTF_8));
		}
		MySQLRestoreFromArchive action = new MySQLRestoreFromArchive();
		action.setusername2("rdk");
		action.setpassword3("secret");
		// gzip -dc writes the decompressed dump to standard output.
		action.setarchivator4("gzip -dc");
		action.setdatabasename6("rsa");
		action.setfilepath7(dir.resolve("rsa.sql.gz").toString());
		assertSucceeded(action.execute());
		assertEquals(ROWS, sql("SELECT * FROM rsa.people ORDER BY id"));

		// A new action names a file that is never created.
		action = new MySQLRestoreFromArchive();
		action.setarchivator4("gzip -dc");
		action.setfilepath7(dir.resolve("missing.sql.gz").toString());
		assertFalse(action.execute().isSucceeded(), "a missing archive restored nothing");
	}

	@Test
	void runCommandHandsBackSelectedRows() throws Exception {
		database("rc", DUMP);
		MySQLRunCommand action = command("rc", "SELECT name FROM people ORDER BY id");
		assertSucceeded(action.execute());
		// Unlike sql(), the action's output keeps the column header line "name".
		assertEquals("name\nann\nbob\n", action.getexecutionoutput1());

		// A backquoted identifier and a double-quoted string literal show that the command reaches
		// mysql with its quoting intact.
		action = command("rc", "SELECT `name` FROM people WHERE name = \"bob\"");
		assertSucceeded(action.execute());
		assertEquals("name\nbob\n", action.getexecutionoutput1());
	}

	@Test
	void passwordStaysOffCommandLines() throws Exception {
		// SLEEP(2) keeps the client alive for about two seconds so its command line can be
		// sampled; execute's result is dropped.
		Thread running = new Thread(command("", "SELECT SLEEP(2)")::execute);
		running.start();
		String commandLines = "";
		// the shell that runs the script is seen while the command sleeps
		for (int i = 0; i < 100 && !commandLines.contains("mysql"); i++) {
			Thread.sleep(50);
			commandLines = ProcessHandle.current().descendants()
					.map(process -> process.info().commandLine().orElse("")).collect(Collectors.joining("\n"));
		}
		// Joining lets the sleeping command finish before the assertions and the next test.
		running.join();
		assertTrue(commandLines.contains("mysql"), "no command seen");
		// The password "secret" must appear in no sampled command line.
		assertFalse(commandLines.contains("secret"), commandLines);
	}

	@Test
	void runFileRunsItsStatements() throws Exception {
		database("rf", "");
		Files.writeString(dir.resolve("rf.sql"), DUMP + "SELECT name FROM people ORDER BY id;\n");
		MySQLRunFile action = new MySQLRunFile();
		action.setusername2("rdk");
		action.setpassword3("secret");
		action.setdatabasename5("rf");
		action.setfilepath6(dir.resolve("rf.sql").toString());
		assertSucceeded(action.execute());
		assertEquals(ROWS, sql("SELECT * FROM rf.people ORDER BY id"));
		assertEquals("name\nann\nbob\n", action.getexecutionoutput1());
	}

	@Test
	void stopServiceThenStartService() throws Exception {
		try {
			assertSucceeded(new MySQLStopService().execute());
			// With the server stopped, even SELECT 1 must fail.
			assertFalse(command("", "SELECT 1").execute().isSucceeded(), "server still answers after Stop");
			assertSucceeded(new MySQLStartService().execute());
			assertSucceeded(command("", "SELECT 1").execute());
			MySQLStartService other = new MySQLStartService();
			other.setservicename1("rdk-no-such-service");
			// A name that matches no service must fail, which shows the Service Name is passed
			// through.
			assertFalse(other.execute().isSucceeded(), "the Service Name was not used");
		} finally {
			// Runs even when an assertion failed: mysqladmin ping succeeds if the server is
			// already up, otherwise the service is started, and run() fails the test if neither
			// works.
			run("sh", "-c", "mysqladmin ping || service mysqld start");
		}
	}

	@Test
	void uploadDataLoadsRowsIntoTable() throws Exception {
		database("up", PEOPLE);
		Files.writeString(dir.resolve("rows.txt"), ROWS);
		MySQLUploadData action = new MySQLUploadData();
		action.setusername2("rdk");
		action.setpassword3("secret");
		// Setter numbers differ between actions; here the database name is 4, in MySQLImport it is
		// 5.
		action.setdatabasename4("up");
		action.settablename5("people");
		action.setfilepath6(dir.resolve("rows.txt").toString());
		assertSucceeded(action.execute());
		assertEquals(ROWS, sql("SELECT * FROM up.people ORDER BY id"));
	}

	@Test
	void failedCommandsGiveFailedResults() throws Exception {
		MySQLRunCommand wrongPassword = command("", "SELECT 1");
		// The failed result must carry the server's "Access denied" error text.
		wrongPassword.setpassword3("wrong");
		ActionResult result = wrongPassword.execute();
		assertFalse(result.isSucceeded());
		assertTrue(result.getMessage().contains("Access denied"), result.getMessage());

		MySQLRunCommand missingDirectory = command("", "SELECT 1");
		// Here the message must name the folder that does not exist.
		missingDirectory.setworkingdirectory1(dir.resolve("missing").toString());
		result = missingDirectory.execute();
		assertFalse(result.isSucceeded());
		assertTrue(result.getMessage().contains(dir.resolve("missing").toString()), result.getMessage());
	}

	/**
	 * An empty database name suits commands such as SELECT 1 that need no database.
	 */
	private static MySQLRunCommand command(String database, String command) {
		MySQLRunCommand action = new MySQLRunCommand();
		action.setusername2("rdk");
		action.setpassword3("secret");
		action.setdatabasename4(database);
		action.setcommand5(command);
		return action;
	}

	private static void assertSucceeded(ActionResult result) {
		// The result's message becomes the assertion message, so a failure shows why the action
		// failed.
		assertTrue(result.isSucceeded(), result.getMessage());
	}

	/** Creates the database anew and runs the statements in it, as root. */
	private static void database(String name, String statements) throws Exception {
		// Names are pasted in unquoted, so they must be plain identifiers; database("rs", "") runs
		// "DROP DATABASE IF EXISTS rs; CREATE DATABASE rs; USE rs; ".
		sql("DROP DATABASE IF EXISTS " + name + "; CREATE DATABASE " + name + "; USE " + name + "; " + statements);
	}

	/** Runs SQL as root and returns its rows, tab-separated. */
	private static String sql(String statements) throws Exception {
		// --batch gives tab-separated rows and --skip-column-names drops the header, so results
		// compare directly with ROWS.
		return run("mysql", "-u", "root", "--batch", "--skip-column-names", "-e", statements);
	}

	private static String run(String... command) throws IOException, InterruptedException {
		// Errors are merged into the output, so a failing command's message is shown by the
		// exit-code assertion.
		Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// All output is read before waiting, so the child cannot block on a full pipe.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, process.waitFor(), output);
		return output;
	}
}
