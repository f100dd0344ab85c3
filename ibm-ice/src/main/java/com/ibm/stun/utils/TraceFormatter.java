package com.ibm.stun.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Custom log formatter.
 * 
 * Output is of the format 
 * [date time] threadid classname [level char] message
 */

public class TraceFormatter extends Formatter {

	public String format(LogRecord record) {

		StringBuffer sb = new StringBuffer(200);

		//output date time
		Date d = new Date(record.getMillis());
		// SimpleDateFormat is not thread-safe, so each record gets a fresh instance instead of a
		// shared one.
		SimpleDateFormat df = new SimpleDateFormat("[dd/MM/yyyy HH:mm:ss:SSS]");
		sb.append(df.format(d));

		//output thread
		sb.append(' ').append(padZero(Integer.toHexString(record.getThreadID()),4));

		
		//trim simple class name to at most 15 chars, pad to 16
		sb.append(' ').append(padSpace(record.getSourceClassName().substring(record.getSourceClassName().lastIndexOf('.')+1, Math.min(record.getSourceClassName().lastIndexOf('.')+16, record.getSourceClassName().length())),16));

		// output logging level
		sb.append(' ').append(record.getLevel().getName().charAt(0));

		// output the log message
		sb.append("  ").append(record.getMessage());

		// newline
		sb.append("\r\n");
		
		// return the resulting string
		return sb.toString();
	}
	
	/**
	 * Appends spaces up to len. A value of len characters or more comes back unchanged.
	 */
	public static String padSpace(String value, int len)
	{
	      StringBuffer val = new StringBuffer(value);
	      
	      for (int i = value.length(); i < len; i++)
	         val.append(" ");
	      
	      return val.toString();
	}
	
	private String padZero(String value, int len)
	{
	      StringBuffer val = new StringBuffer("00000");
	      
	      val.append(value);
	      
	      // Keeps the last len characters. For example, "1a" with len 4 gives "001a". Longer
	      // values lose their leading digits, and a len greater than value length plus 5 throws
	      // StringIndexOutOfBoundsException.
	      return val.substring(val.length() - len);
	}

}
