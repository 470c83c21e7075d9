/*
 * Provides a process-wide file logger. The static print methods lazily create one instance, which
 * turns each call into strings queued for a background thread that writes them to WS.log. Each
 * line starts with a timestamp and thread-id prefix, decided by whether the last output ended a
 * line. The thread drains the queue every 100 ms, and after 60 seconds without activity it
 * releases the instance and closes the file; the next call reopens it. Calling init sets the
 * folder and drops the current instance, so the new path takes effect on the next print.
 */
package ws.test;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Calendar;

class TestWSLog
{
	private FileWriter fileWriter;
	private LoggingThread loggingThread;
	
	/**
	 * Folder for WS.log, read only when a new instance is created; a null, missing or
	 * non-directory path means the working directory.
	 */
	private static volatile File path = null;
	private static volatile TestWSLog instance = null;
	/**
	 * Null until first read; isEnabled then sets it to true, and nothing here changes it
	 * afterwards.
	 */
	private static Boolean enabled = null;
	
	/**
	 * True when the previous output ended a line, so the next text needs the timestamp and thread
	 * prefix.
	 */
	private boolean lastPrintHadANewLine = true;

	/**
	 * False only for the first file opened by the process, which truncates WS.log; every later
	 * reopen after init or an idle release appends.
	 */
	private static boolean append = false;
	
	
	private TestWSLog(File path)
	{
		// The stream is opened before the thread starts; if opening fails the writer stays null
		// and writeInStream drops all text.
		this.openStream(path);
				
		this.loggingThread = new LoggingThread();
		this.loggingThread.start();
	}
	
	
	private void release()
	{
		// The thread's release drains pending items into the file first, so closing the stream
		// afterwards keeps queued text.
		this.loggingThread.release();
		this.closeStream();
	}
	
	
	private static TestWSLog getInstance()
	{
		if(TestWSLog.instance == null)
		{
			synchronized(TestWSLog.class)
			{
				// The volatile instance is checked again under the class lock, so two callers
				// cannot build two loggers, each with its own thread and writer.
				if(TestWSLog.instance == null)
					TestWSLog.instance = new TestWSLog(TestWSLog.path);
			}
		}
		return TestWSLog.instance;
	}
	

	/**
	 * Called from init and from the logging thread's idle check; setting instance to null makes
	 * the next print build a fresh logger and thread.
	 */
	private static synchronized void releaseInstance()
	{
		if(TestWSLog.instance != null)
		{
			synchronized(TestWSLog.class)
			{
				if(TestWSLog.instance != null)
				{
					TestWSLog.instance.release();
					TestWSLog.instance = null;
				}
			}
		}
	}

	
	private static boolean isEnabled()
	{
		if(TestWSLog.enabled == null)
			TestWSLog.enabled = Boolean.TRUE;
		
		return TestWSLog.enabled;
	}

	
	public static synchronized void init(File path)
	{
		try
		{
			TestWSLog.path = path;
			// Dropping the current instance is what makes the new path apply; the next print
			// reopens WS.log under it.
			TestWSLog.releaseInstance();
		}
		catch(Throwable th)
		{
			th.printStackTrace();
		}
	}
	
	
	/**
	 * Appends text without ending the line; a prefix is added only when this text starts a new
	 * line.
	 */
	public static synchronized void print(Object data)
	{
		if(isEnabled() == false)
			return;
		getInstance()._print(data);
	}
	
	
	public static synchronized void println(Object data)
	{
		if(isEnabled() == false)
			return;
		getInstance()._println(data);
	}
	
	
	public static synchronized void println()
	{
		if(isEnabled() == false)
			return;
		getInstance()._println();
	}
	

	public static synchronized void printException(Throwable exception)
	{
		if(isEnabled() == false)
			return;
		getInstance()._printException(exception);
	}
	

	public static synchronized void printCurrentThread()
	{
		if(isEnabled() == false)
			return;
		getInstance()._printCurrentThread();
	}
	

	private void _print(Object data)
	{
		if(this.lastPrintHadANewLine == true)
			this.printThreadId();
		this.loggingThread.print(data);
		this.lastPrintHadANewLine = false;
	}
	
	
	/**
	 * Queues the text, a newline and a flush marker, so each full line reaches the disk on the
	 * thread's next pass.
	 */
	private void _println(Object data)
	{
		if(this.lastPrintHadANewLine == true)
			this.printThreadId();
		this.loggingThread.println(data);
		this.loggingThread.flush();
		this.lastPrintHadANewLine = true;
	}
	
	
	/**
	 * Ends the current line without writing a prefix, so an empty line carries no timestamp.
	 */
	private void _println()
	{
		this.loggingThread.println();
		this.loggingThread.flush();
		this.lastPrintHadANewLine = true;
	}

	
	/**
	 * Builds the prefix; for thread 7 it is the twelve-digit stamp, then ':Th:7' and three spaces,
	 * so ids of up to four digits take the same width.
	 */
	private void printThreadId()
	{
		StringBuilder builder = new StringBuilder();
		
		builder.append("[");
		builder.append(this.generateCompactTimestampRepr());
		builder.append(":Th:");
		long threadId = Thread.currentThread().getId();
		builder.append(threadId);
		if(threadId < 10)
			builder.append("   ");
		else if(threadId < 100)
			builder.append("  ");
		else if(threadId < 1000)
			builder.append(" ");
		builder.append("]");
		this.loggingThread.print(builder.toString());
	}
	
	
	private void _printException(Throwable exception)
	{
		// An open line is ended first, so 'Exception:' starts its own line; a null message is
		// queued as the 'null' marker.
		if(this.lastPrintHadANewLine == false)
			this.loggingThread.println();
		String message = exception.getMessage();
		this.loggingThread.print("Exception:");
		this.loggingThread.println(message);
		
		String data = this.getExceptionStackAsString(exception);
		this.loggingThread.println(data);
		this.loggingThread.flush();

		this.lastPrintHadANewLine = true;
}


	private void _printCurrentThread()
	{
		// An open line is ended first, so the thread header and its stack start on fresh lines
		// without the usual prefix.
		if(this.lastPrintHadANewLine == false)
			this.loggingThread.println();

		Thread currentThread = Thread.currentThread();
		if(currentThread == null)
		{
			this.loggingThread.println("cannot print the current thread");
			this.loggingThread.flush();
			return;
		}
		
		StringBuilder builder = new StringBuilder();
		
		builder.append("[");
		builder.append("Th:");
		builder.append(currentThread.getId());
		builder.append(" - ");
		builder.append(currentThread.getName());
		builder.append("]");
		
		this.loggingThread.println(builder.toString());

		String data = this.getThreadStackAsString(currentThread);
		this.loggingThread.println(data);
		this.loggingThread.flush();

		this.lastPrintHadANewLine = true;
	}

	
	/**
	 * Captures printStackTrace output through a StringWriter; on any failure the exception's
	 * toString is used instead.
	 */
	private String getExceptionStackAsString(Throwable exception)
	{
		String formattedException;
		
		try
		{
			StringWriter stringWriter = new StringWriter();
			PrintWriter printWriter = new PrintWriter(stringWriter);
			try
			{
				exception.printStackTrace(printWriter);
				formattedException = stringWriter.toString();
			}
			catch(Throwable eee)
			{
				formattedException = exception.toString();
			}
			printWriter.close();
			stringWriter.close();
		}
		catch(Throwable e)
		{
			formattedException = exception.toString();
		}
		return formattedException;
	}

	
	/**
	 * Each frame becomes a tab, then class, method and line number joined by colons, with 'native'
	 * in place of the number; an empty or failed trace gives 'no stack'.
	 */
	private String getThreadStackAsString(Thread thread)
	{
		StringBuilder stack = new StringBuilder();

		try
		{
			StackTraceElement[] trace = thread.getStackTrace();
			if(trace != null)
			{
				for(StackTraceElement stte : trace)
				{
					stack.append('\t');
					stack.append(stte.getClassName());
					stack.append(':');
					stack.append(stte.getMethodName());
					stack.append(':');
					if(stte.isNativeMethod())
						stack.append("native");
					else
						stack.append(stte.getLineNumber());
					stack.append('\n');
				}
			}
		}
		catch(Throwable th)
		{
			;
		}
		
		if(stack.length() == 0)
			return "no stack";

		return stack.toString();
	}

	/**
	 * Formats local time as YYMMDDhhmmss, with each field padded to two digits (month 3 becomes
	 * 03); on failure the error goes to stderr and the stamp is left empty.
	 */
	private String generateCompactTimestampRepr()
	{
		try
		{
			Calendar calendarInstance = Calendar.getInstance();
			// Keeps only the last two digits of the year.
			int year = calendarInstance.get(Calendar.YEAR) % 100;
			int month = calendarInstance.get(Calendar.MONTH) + 1;//(JANUARY = 0)
			int day = calendarInstance.get(Calendar.DAY_OF_MONTH);
			int hour = calendarInstance.get(Calendar.HOUR_OF_DAY);
			int minute = calendarInstance.get(Calendar.MINUTE);
			int second = calendarInstance.get(Calendar.SECOND);
			
			StringBuilder builder = new StringBuilder();
			
			if(year < 10)
				builder.append('0');
			builder.append(year);
			if(month < 10)
				builder.append('0');
			builder.append(month);
			if(day < 10)
				builder.append('0');
			builder.append(day);
			if(hour < 10)
				builder.append('0');
			builder.append(hour);
			if(minute < 10)
				builder.append('0');
			builder.append(minute);
			if(second < 10)
				builder.append('0');
			builder.append(second);
	
			return builder.toString();
		}
		catch(Throwable th)
		{
			System.err.println("WSLog - genereate timestamp: " + th.getMessage());
			th.printStackTrace(System.err);
		}
		
		return "";
	}

	
	/**
	 * A null writer means opening failed, so the text is dropped; write errors go to stderr
	 * without stopping the logging thread.
	 */
	private void writeInStream(String data)
	{
		try
		{
			if(this.fileWriter != null)
				this.fileWriter.write(data);
		}
		catch(Throwable th)
		{
			System.err.println("WSLog - write to stream: " + th.getMessage());
			th.printStackTrace(System.err);
		}
	}

	
	private void openStream(File path)
	{
		try
		{
			if(path != null)
			{
				// A missing path or one that is not a directory falls back to WS.log in the
				// working directory.
				if(path.exists() == false)
					path = null;
				else
				{
					if(path.isDirectory() == false)
						path = null;
				}
			}
			File logFile;
			
			if(path != null)
				logFile = new File(path, "WS.log");
			else
				logFile = new File("WS.log");

			this.fileWriter = new FileWriter(logFile, TestWSLog.append);
			// Set after the first open, so later instances in this process append to the same
			// file.
			TestWSLog.append = true;
		}
		catch(Throwable th)
		{
			System.err.println("WSLog - open stream: " + th.getMessage());
			th.printStackTrace(System.err);
		}
	}
	
	
	private void closeStream()
	{
		try
		{
			if(this.fileWriter != null)
				this.fileWriter.close();
		}
		catch(Throwable th)
		{
			System.err.println("WSLog - close stream: " + th.getMessage());
			th.printStackTrace(System.err);
		}
		this.fileWriter = null;
	}

	
	private void flushStream()
	{
		try
		{
			if(this.fileWriter != null)
				this.fileWriter.flush();
		}
		catch(Throwable th)
		{
			System.err.println("WSLog - flush stream: " + th.getMessage());
			th.printStackTrace(System.err);
		}
	}

	
	/**
	 * The only consumer of the queue. Callers just push strings and update refferenceTime, so file
	 * writes happen on this thread.
	 */
	private class LoggingThread extends Thread
	{
		private Queue<String> queue;
		
		private String flushStr;		
		private String nullStr;		
		private String newLineStr;
		
		private long refferenceTime;

		private boolean released;
		
		
		public LoggingThread()
		{
			super("WS Logger");
			
			// Distinct String objects let writeLog recognise the markers by identity; a caller's
			// text 'flush' is a different object, so it is written as text and does not flush.
			this.flushStr = new String("flush");
			this.nullStr = new String("null");
			this.newLineStr = new String("\n");
			
			this.refferenceTime = System.currentTimeMillis();
			this.released = false;
			this.queue = new Queue<String>();
		}
		
		
		/**
		 * Runs on the caller's thread. It sets released so execute's loop stops at its next check,
		 * then writes whatever is still queued.
		 */
		public void release()
		{
			if(this.released == true)
				return;
			this.released = true;
			// Queued lines are written before the queue is released and the file closed.
			String item = null;
			while((item = this.queue.pop()) != null)
				this.writeLog(item);
			this.queue.release();
		}
		
		
		@Override
		public void run()
		{
			try
			{
				this.execute();
			}
			catch(Throwable th)
			{
				System.err.println("WSLog - logging thread: " + th.getMessage());
				th.printStackTrace(System.err);
			}
		}
		
		
		private void execute()
		{
			long idleLimit = 60 * 1000;
			
			for(;;)
			{
				if(this.released == true)
					break;
				
				String item = null;
				while((item = this.queue.pop()) != null)
					this.writeLog(item);
				
				try
				{
					// Sleeping 100 ms between drains batches queued text; an interrupt ends the
					// loop.
					Thread.sleep(100);
				}
				catch(Throwable ignored)
				{
					break;
				}
				
				// Every push or write resets refferenceTime, so only 60 s with no logging releases
				// the whole instance, which also sets released and ends this loop.
				if((System.currentTimeMillis() - this.refferenceTime) > idleLimit)
					TestWSLog.releaseInstance();
			}
		}
		
		
		public void print(Object data)
		{
			this.refferenceTime = System.currentTimeMillis();
			
			String item;
			// Queue.push drops null items, so null data is replaced by the 'null' marker to keep
			// it in the log.
			if(data == null)
				item = this.nullStr;
			else
				item = data.toString();
			this.queue.push(item);
		}
		
		
		public void println(Object data)
		{
			this.print(data);
			this.println();
		}
		
		
		public void println()
		{
			this.refferenceTime = System.currentTimeMillis();

			this.queue.push(this.newLineStr);
		}
		
		
		public void flush()
		{
			this.refferenceTime = System.currentTimeMillis();
			
			this.queue.push(this.flushStr);
		}
		
		
		private void writeLog(String data)
		{
			this.refferenceTime = System.currentTimeMillis();
			
			// Identity comparison with the marker object decides between flushing the file and
			// writing the text.
			if(data == this.flushStr)
				TestWSLog.this.flushStream();
			else
				TestWSLog.this.writeInStream(data);
		}
	}
}
