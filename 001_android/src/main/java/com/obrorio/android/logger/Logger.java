/*
 * Wraps android.util.Log with one static minimum priority that every logger instance shares, so a
 * message logs only when its priority is at or above that level. The root logger is created on
 * first use, and it and any other logger hand out child loggers whose tags get the "Obrorio."
 * prefix. Each logger keeps only weak references to its children. setRootConfig prunes cleared
 * references from the root's list and then sets the shared level from a LoggerConfig. Messages
 * over 4000 characters are written as numbered chunks.
 */
package com.obrorio.android.logger;

import android.util.Log;

import com.obrorio.android.configuration.DummyJson;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Simple and hopefully fast logging wrapper, replacement of Android Log
 * Logger can be used as factory for sub loggers
 */
public class Logger
{
	/**
	 * Static and volatile, so a level set on any thread through setRootConfig applies at once to
	 * every logger.
	 */
	private static volatile int minPriority = Log.VERBOSE;

	private static Logger rootInstance;
	public static Logger getRootLogger()
	{
		// Created on first call.
		if (rootInstance == null)
			rootInstance = new Logger("root");

		return rootInstance;
	}

	public static void setRootConfig(LoggerConfig newConfig)
	{
		// Only the root's child list is pruned here. The level change needs no walk over children
		// because the field is static.
		getRootLogger().cleanup();
		minPriority = newConfig.getLogLevel();
	}

	private String tag;

	private Logger(String tag)
	{
		setTag(tag);
	}

	public void setTag(String tag)
	{
		// Example: tag "Net" becomes "Obrorio.Net".
		this.tag = "Obrorio." + tag;
	}

	/**
	 * Weak references let child loggers be garbage collected. Cleared entries stay in the list
	 * until cleanup runs.
	 */
	private LinkedList<WeakReference<Logger>> childLoggers = new LinkedList<WeakReference<Logger>>();

	/**
	 * cleanup null ptrs
	 */
	private synchronized void cleanup()
	{
		Iterator<WeakReference<Logger>> it = childLoggers.iterator();
		while (it.hasNext())
		{
			if (it.next().get() == null)
				it.remove();
		}
	}

	public void w(String message)
	{
		log(message, Log.WARN);
	}

	public void e(String message)
	{
		log(message, Log.ERROR);
	}

	public void d(String message)
	{
		log(message, Log.DEBUG);
	}

	public void v(String message)
	{
		log(message, Log.VERBOSE);
	}

	public void v(String name, Object value)
	{
		// The level is tested before any string is built, so filtered verbose values cost no
		// formatting.
		if (minPriority <= Log.VERBOSE)
		{
			if (value == null)
				v("..." + name + "=null");
			else if (value instanceof byte[])
				v("..." + name + "=" + new String((byte[])value));
			else if (value instanceof DummyJson)
				v("..." + name + "=" + ((DummyJson)value).toDebugString());
			else if (value instanceof JSONObject || value instanceof JSONArray)
			{
				v("..." + name + "=" + DummyJson.convertJSONObjectToDirtyString(value));
			}
			else
				v("..." + name + "=" + value);
		}
	}

	private void log(String message, int priority)
	{
		if (minPriority <= priority)
		{
			// Example: a 9000-character message gives chunkCount 2, so i runs 0 to 2 and logs
			// 0–4000, 4000–8000 and 8000–end as "chunk 1 of 3" through "chunk 3 of 3".
			if (message.length() > 4000)
			{
				int chunkCount = message.length() / 4000;

				for (int i = 0; i <= chunkCount; i++)
				{
					int max = 4000 * (i + 1);
					if (max >= message.length())
						doLog("chunk " + (i+1) + " of " + (chunkCount+1) + ": " + message.substring(4000*i), priority);
					else
						doLog("chunk " + (i+1) + " of " + (chunkCount+1) + ": " + message.substring(4000*i, max), priority);
				}
			}
			else
				doLog(message, priority);
		}
	}

	private void doLog(String message, int priority)
	{
		// A null message is written as the text "null".
		Log.println(priority, this.tag, message == null ? "null" : message);
	}

	/**
	 * create sub logger as child of this
	 * @param title title. will be prefixed as "Obrorio.title"
	 * @return new logger
	 */
	public synchronized Logger createChildLogger(String title)
	{
		Logger ret = new Logger(title);

		if (childLoggers != null)
		{
			childLoggers.add(new WeakReference<Logger>(ret));
		}

		return ret;
	}

	public synchronized Logger createChildLogger(Object singeltonClass)
	{
		// Uses the runtime class's simple name of the given object as the title.
		return createChildLogger(singeltonClass.getClass().getSimpleName());
	}

	public synchronized Logger createChildLogger(Class singletonClass)
	{
		return createChildLogger(singletonClass.getSimpleName());
	}

	public boolean isDebug()
	{
		// True when the shared level is DEBUG or VERBOSE.
		return minPriority <= Log.DEBUG;
	}

	public int getLogLevel()
	{
		return minPriority;
	}

	public void e(Throwable e)
	{
		// Goes straight to Log.e with the stack trace, bypassing the minPriority filter.
		Log.e(tag, e.getMessage(), e);
	}
}
