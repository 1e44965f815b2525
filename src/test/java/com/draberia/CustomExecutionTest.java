/*
 * Drives CustomExecution.main end to end against the metadata database and checks the code and
 * message it leaves on the task row. Each test inserts rows under an id from 1000 to 1099, and the
 * setup step deletes that range first. The program's input is in.txt ("3\n4\n5\n") in a temporary
 * folder, and its output is read back from out.txt in the same folder. The mail test also polls
 * the local mailbox for the notices a run sends.
 */
package com.draberia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.edm.internal.JsonToMapConveter;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs CustomExecution.main as the program is started, on rows made in the metadata database.
 */
public class CustomExecutionTest {

	/**
	 * Python program that sums the integer lines of the file in argv[1] and writes the total to
	 * argv[2]; on in.txt, 3+4+5 gives "12".
	 */
	private static final String SUM = "import sys\nopen(sys.argv[2], 'w').write(str(sum(int(l) for l in open(sys.argv[1]))))\n";
	/**
	 * Fixed once per JVM and appended to every step name, so mail subjects from this run cannot
	 * match mail left by earlier runs.
	 */
	private static final long RUN = System.currentTimeMillis();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private String dir;

	@Before
	public void cleanRowsAndWriteInput() throws Exception {
		// Ends with a separator so names can be appended directly.
		dir = folder.getRoot().getPath() + File.separator;
		Files.writeString(new File(dir + "in.txt").toPath(), "3\n4\n5\n");
		// Each entry is a table plus its id column, completed by the between clause below, so all
		// ids used here (1001 to 1013) are cleared before each test.
		for (String table : new String[] {"bdi_tbl_34 where bdi_attrib_560", "bdi_tbl_1085 where bdi_attrib_1600", "bdi_tbl_1071 where bdi_attrib_1099", "bdi_tbl_100 where bdi_attrib_1600"}) {
			sql("delete from " + table + " between 1000 and 1099");
		}
	}

	/**
	 * Numbers the values from 1 in order, matching the ? positions of a JDBC statement.
	 */
	private static LinkedHashMap<Integer, Object> params(Object... values) {
		LinkedHashMap<Integer, Object> params = new LinkedHashMap<Integer, Object>();
		for (int i = 0; i < values.length; i++) {params.put(i + 1, values[i]);}
		return params;
	}

	private static void sql(String statement, Object... values) {
		JsonToMapConveter.execUpdateSQL(CustomExecution.jdbclogger, CustomExecution.filelogger, 0, 0, 0, "test rows", statement, params(values), 5901);
	}

	private String program(String name, String text) throws Exception {
		Files.writeString(new File(dir + name).toPath(), text);
		return dir + name;
	}

	/** Makes task id with step id in table id and runs it; returns the task's code and message. */
	private Map<String, Object> run(int id, String requirements, String language, String path, String name, int flags) throws Exception {
		// Without explicit requirements, the task names in.txt and out.txt in the temporary folder
		// and carries the id under both extra keys.
		sql("insert into bdi_tbl_34 (bdi_attrib_560, bdi_attrib_562) values (?, ?)", id, requirements != null ? requirements
				: "{\"file_name\":\"in.txt\",\"outputfilename\":\"out.txt\",\"file_path\":\"" + dir + "\",\"bdi_attrib_1600\":" + id + ",\"bdi_attrib_1100\":" + id + "}");
		// The step name "Step<id>-<RUN>" is what the mail subjects are matched against; flags
		// fills both trailing columns, and 1 turns on the emails.
		sql("insert into bdi_tbl_1085 values (?, ?, ?, ?, ?, ?, ?, ?)", id, id, "Step" + id + "-" + RUN, language, path, name, flags, flags);
		sql("insert into bdi_tbl_1071 values (?, ?)", id, id);
		sql("insert into bdi_tbl_100 values (?, 'Ada', 'Lovelace', 'root', 'root', 'Alan', 'Turing')", id);
		// Arguments are the task id, "1" and a log level; the result is read back from the
		// database, not from main.
		CustomExecution.main(new String[] {String.valueOf(id), "1", "INFO"});
		return status(id);
	}

	private static Map<String, Object> status(int id) {
		// Aliases the two columns to "code" and "message"; get(0) fails if no task row exists.
		return JsonToMapConveter.getQueryResult(CustomExecution.jdbclogger, CustomExecution.filelogger, id, 0, 0, "test status", "select bdi_attrib_569 code, bdi_attrib_572 message from bdi_tbl_34 where bdi_attrib_560=?", params(id), 5901).get(0);
	}

	private String output() throws Exception {
		return Files.readString(new File(dir + "out.txt").toPath());
	}

	private static void assertStatus(Map<String, Object> status, int code, String message) {
		assertEquals(code, status.get("code"));
		assertEquals(message, status.get("message"));
	}

	@Test
	public void pythonStepWritesItsOutputAndRecordsSuccess() throws Exception {
		assertStatus(run(1001, null, "python", program("sum.py", SUM), null, 0), 100, null);
		assertEquals("12", output());
	}

	@Test
	public void failuresRecordCode25WithTheirMessage() throws Exception {
		assertStatus(run(1002, null, "python", dir + "missing.py", null, 0), 25, "The program does not exists");
		// Requirements that hold only file_name leave the output name and path unset.
		assertStatus(run(1003, "{\"file_name\":\"in.txt\"}", "python", program("sum.py", SUM), null, 0), 25, "Could not parse all the requirements for task id");
		assertStatus(run(1004, null, "python", null, null, 0), 25, "Could not find the program file path");
		assertStatus(run(1005, null, "python", program("fail.py", "raise SystemExit(3)\n"), null, 0), 25, "Could not execute the file, error occured");
		// A second link row for 1013, added before run inserts its own, makes the step lookup find
		// two matches.
		sql("insert into bdi_tbl_1071 values (1013, 1013)");
		assertStatus(run(1013, null, "python", program("sum.py", SUM), null, 0), 25, "Found custom step with more than one id");
		// Only the code is checked for an unknown language.
		assertEquals(25, run(1006, null, "cobol", program("sum.py", SUM), null, 0).get("code"));
	}

	@Test(expected = Exception.class)
	public void twoArgumentsAreRefused() throws Exception {
		CustomExecution.main(new String[] {"1", "1"});
	}

	@Test
	public void successAndErroroccuredRecordTheStatus() throws Exception {
		// A run that fails is used only to create the task row; the calls below then overwrite its
		// status in turn.
		run(1007, null, "python", dir + "missing.py", null, 0);
		Services.success(1007, 1, null);
		assertStatus(status(1007), 100, null);
		Services.erroroccured(null, 1007, 1, new Exception("boom"), "Step failed");
		assertStatus(status(1007), 25, "Step failed");
	}

	@Test
	public void sqlStepWritesTheRowsOfItsSelect() throws Exception {
		sql("create table if not exists test_numbers (n int)");
		sql("delete from test_numbers");
		sql("insert into test_numbers values (7), (8)");
		assertStatus(run(1008, null, "sql", program("q.sql", "select n from test_numbers order by n;\n"), null, 0), 100, null);
		// The output holds the column label as a header line, then one line per row.
		assertEquals("n\n7\n8\n", output());
	}

	@Test
	public void programFoundByNameUnderTheUploadRoot() throws Exception {
		sql("delete from bdi_tbl_1019");
		sql("delete from bdi_tbl_1018");
		sql("insert into bdi_tbl_1019 values (3)");
		// Points upload id 3 at the temporary folder; the program is then given only by name, with
		// no path, and is expected under upload/DI.
		sql("insert into bdi_tbl_1018 values (3, ?)", dir);
		new File(dir + "upload/DI").mkdirs();
		program("upload/DI/named.py", SUM);
		assertStatus(run(1009, null, "python", null, "named.py", 0), 100, null);
		assertEquals("12", output());
	}

	/**
	 * The 200,000 characters of standard output are written before the output file; the timeout
	 * fails a run that stalls on them.
	 */
	@Test(timeout = 60000)
	public void programPrinting200KBFinishes() throws Exception {
		String loud = "import sys\nsys.stdout.write(' ' * 200000)\nopen(sys.argv[2], 'w').write('done')\n";
		assertStatus(run(1010, null, "python", program("loud.py", loud), null, 0), 100, null);
		assertEquals("done", output());
	}

	private static String mail(String subject) throws Exception {
		// At most 60 polls 500 ms apart, about 30 seconds.
		for (int wait = 0; wait < 60; wait++) {
			for (File box : new File("/var/mail").listFiles()) {
				// Splits each mailbox on the "From " separator lines and matches the subject line
				// exactly.
				for (String message : Files.readString(box.toPath()).split("\nFrom ")) {
					if (message.contains("Subject: " + subject + "\n")) {return message;}
				}
			}
			Thread.sleep(500);
		}
		throw new AssertionError("No mail with subject " + subject);
	}

	@Test
	public void emailsTellTheContactsOfSuccessAndFailure() throws Exception {
		sql("delete from bdi_tbl_16");
		// The password column holds an encoded value.
		sql("insert into bdi_tbl_16 values ('localhost', 'backend@localhost', 'c2VjcmV0')");
		assertStatus(run(1011, null, "python", program("sum.py", SUM), null, 1), 100, null);
		assertTrue(mail("Step1011-" + RUN + " Executed sucessfully").contains("Dear Alan Turing,"));
		String result = mail("Step1011-" + RUN + " result attached");
		assertTrue(result.contains("Dear Ada Lovelace,"));
		// The attached out.txt must carry the sum 12 on a line of its own.
		assertTrue(result.contains("filename=\"out.txt\"") && result.contains("\n12\n"));
		assertEquals(25, run(1012, null, "python", dir + "missing.py", null, 1).get("code"));
		assertTrue(mail("Step1012-" + RUN + " Execution Failed").contains("Dear Alan Turing,"));
		String notice = mail("Step1012-" + RUN + " file attachment fail.");
		// The failed run still sends the attachment notice, but without any file attached.
		assertTrue(notice.contains("Dear Ada Lovelace,") && !notice.contains("filename="));
	}
}
