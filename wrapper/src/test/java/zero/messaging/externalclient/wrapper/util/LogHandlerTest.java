/*
 * Checks the log handler's file output. The handler must take its file pattern and formatter from
 * LogManager properties, and it must write a record with its class, method, thread and substituted
 * message. With no pattern set, it must fall back to a default resolved against user.home.
 */
package zero.messaging.externalclient.wrapper.util;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

import org.junit.After;
import org.junit.Test;

public class LogHandlerTest {

	@After
	public void resetLogging() throws Exception {
		// Reloading the default configuration undoes whatever properties a test pushed into the
		// JVM-wide LogManager.
		LogManager.getLogManager().readConfiguration();
	}

	@Test
	public void logHandlerWritesFormattedRecordToItsFile() throws Exception {
		File log = File.createTempFile("wrapper", ".log");
		String name = LogHandler.class.getName();
		String properties = name + ".pattern = " + log.getAbsolutePath() + "\n" + name + ".formatter = " + LogFormatter.class.getName() + "\n";
		// The configuration is loaded first so that the handler built next finds its pattern and
		// formatter.
		LogManager.getLogManager().readConfiguration(new ByteArrayInputStream(properties.getBytes(StandardCharsets.UTF_8)));

		LogHandler handler = new LogHandler();
		LogRecord record = new LogRecord(Level.WARNING, "queue {0} is full");
		record.setParameters(new Object[] { "orders" });
		record.setSourceClassName("Sender");
		record.setSourceMethodName("send");
		handler.publish(record);
		handler.close();

		String written = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(written, written.contains("Sender::send Thread-"));
		// The {0} placeholder is filled from the record's parameters, which gives "queue orders is
		// full".
		assertTrue(written, written.contains("\n\tWARNING [ queue orders is full ]\n"));
		log.delete();
	}

	@Test
	public void defaultPatternWritesToTheHomeDirectory() throws Exception {
		File home = Files.createTempDirectory("home").toFile();
		File root = Files.createTempDirectory("root").toFile();
		String userHome = System.getProperty("user.home");
		System.setProperty("user.home", home.getPath());
		System.setProperty("zero.root", root.getPath());
		// Both system properties are JVM-wide, so the finally block restores them for later tests.
		try {
			new LogHandler().close();
		} finally {
			System.setProperty("user.home", userHome);
			System.clearProperty("zero.root");
		}
		// In a java.util.logging pattern, %h stands for user.home, so java0.log there shows the
		// default pattern was used. The absence of a %h folder under zero.root shows it was not
		// taken as a literal path.
		assertTrue(new File(home, "java0.log").exists());
		assertFalse(new File(root, "%h").exists());
	}
}
