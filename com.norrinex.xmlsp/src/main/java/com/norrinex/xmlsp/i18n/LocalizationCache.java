package com.norrinex.xmlsp.i18n;

import java.io.File;
import java.util.Hashtable;

/**
 * Cache of file data keyed by file name.
 * An entry is dropped when the file or its properties file changes.
 */
public final class LocalizationCache
{
	private static final boolean DEBUG = false;

	/**
	 * Lock for every access to m_files; once fetched, an entry is read outside it.
	 */
	private Object m_mutex;
	/**
	 * Maps the normalized file name to its Entry. There is one entry per name, and a later setData
	 * replaces it.
	 */
	private Hashtable m_files;

	/**
	 * Entry with info about each file.
	 */
	private class Entry
	{
		public long lastModified;
		public long length;
		/**
		 * The props fields stay 0 when the entry was stored without a properties file.
		 */
		public long propsLastModified;
		public long propsLength;

		public byte[] data;
	}

	/**
	 * File cache constructor.
	 */
	public LocalizationCache()
	{
		m_mutex = this;
		m_files = new Hashtable();		
	}

	/**
	 * Clear cache.
	 */
	public void clear()
	{
		synchronized (m_mutex)
		{
			m_files.clear();
		}
	}
  

	/**
	 * Check cache and get data.
	 * Return null if there is no such entry.
	 */
	public byte[] getData(String fileName, String filePropsName)
	{
		// empty file name is not supported
		if (fileName == null || fileName.length() == 0)
			return null;

		// Without a properties name only the file itself is compared, whatever the entry holds for
		// its properties.
		boolean checkProps = filePropsName != null && filePropsName.length() > 0;

		// normalize file path 
		Object key = normalizePath(fileName);

		// check for data in cache
		Entry entry = null;
		synchronized (m_mutex)
		{
			entry = (Entry)m_files.get(key);
		}

		// data is not in cache
		if (entry == null)
			return null;

		// get file stat
		File file = new File(fileName);
		// A deleted file counts as a miss but leaves its entry in the map.
		if (!file.exists())
			return null;

		// get file stat
		File fileProps = null;
		if (checkProps)
		{
			fileProps = new File(filePropsName);
			if (!fileProps.exists())
				return null;
		}

		// check file length and timestamp, remove data if file changed
		boolean modified = file.length() != entry.length || file.lastModified() != entry.lastModified;

		if (checkProps)
			modified |= fileProps.length() != entry.propsLength || fileProps.lastModified() != entry.propsLastModified;
	
		// Any change in size or timestamp drops the entry and returns null, so the caller rebuilds
		// and stores fresh data.
		if (modified)
		{		
			synchronized (m_mutex)
			{
				m_files.remove(key);
			}		
			return null;
		}
		
		return entry.data;
	}

	/**
	 * Log a message.
	 */
	private void log(String s)
	{
		LocalizationUtil.logInternal("LocalizationCache["+Integer.toHexString(hashCode())+"] "+s);
	}

	private String normalizePath(String fileName)
	{
		// The key is the name as given, so two spellings of the same path make two entries.
		return fileName;
	}


	/**
	 * Store data in cache.
	 */
	public void setData(String fileName, String propsFileName, byte[] data)
	{
		// empty file name is not supported
		if (fileName == null || fileName.length() == 0)
			return;

		boolean checkProps = propsFileName != null && propsFileName.length() > 0;

		// normalize file path 
		Object key = normalizePath(fileName);

		Entry entry = null;

		// get file stat
		File file = new File(fileName);
		// Nothing is stored when the file or the named properties file is missing.
		if (!file.exists())
			return;

		File propsFile = null;
		// get file stat
		if (checkProps)
		{
			propsFile = new File(propsFileName);
			if (!propsFile.exists())
				return;
		}

		entry = new Entry();
		entry.lastModified = file.lastModified();
		entry.length = file.length();
		if (checkProps)
		{
			entry.propsLastModified = propsFile.lastModified();
			entry.propsLength = propsFile.length();
		}

		entry.data = data;

		// store entry
		synchronized (m_mutex)
		{
			m_files.put(key, entry);
		}
	}
}
