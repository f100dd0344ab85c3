/*
 * Formats fixed log records with TraceFormatter and compares whole lines. Each line holds a
 * bracketed timestamp and the thread id as four hex digits. The simple class name is cut or padded
 * to fifteen characters, then come a one-letter level and the message, ended by CRLF.
 */
package com.ibm.stun.utils;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.junit.Test;

public class TraceFormatterTest {

	private static String format(String className, int threadId, Level level) {
		Calendar time = Calendar.getInstance();
		// A fixed local time makes the timestamp text known; the expected string shows day, month,
		// year and three-digit milliseconds.
		time.set(2024, Calendar.MARCH, 5, 7, 8, 9);
		time.set(Calendar.MILLISECOND, 12);
		LogRecord record = new LogRecord(level, "hello");
		record.setMillis(time.getTimeInMillis());
		record.setThreadID(threadId);
		record.setSourceClassName(className);
		return new TraceFormatter().format(record);
	}

	@Test
	public void formatsDateThreadClassLevelAndMessage() {
		assertEquals("[05/03/2024 07:08:09:012] 002a AVeryLongClassN  W  hello\r\n",
				format("com.ibm.stun.utils.AVeryLongClassNameForTrace", 0x2a, Level.WARNING));
		assertEquals("[05/03/2024 07:08:09:012] beef Agent            F  hello\r\n",
				format("Agent", 0xbeef, Level.FINE));
	}
}
