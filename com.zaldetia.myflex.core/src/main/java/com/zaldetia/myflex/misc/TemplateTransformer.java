/*
 * Copies a text file line by line to a destination file, replacing every occurrence of each
 * parameter key with its value. transform drives the read-write loop and delegates each line to
 * performLine, which subclasses may override.
 */
package com.zaldetia.myflex.misc;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class TemplateTransformer {
	private String srcFile;
	private String destFile;
	
	public TemplateTransformer(String srcFile, String destFile) {
		this.srcFile = srcFile;
		this.destFile = destFile;
	}
	
	public void transform(Map<String, String> params) throws Exception{
		BufferedReader fileReader = null;
		PrintWriter fileWriter = null;

		try {
			// Both files use the platform default charset, and println writes the platform line
			// separator.
			fileReader = new BufferedReader(new InputStreamReader(new FileInputStream(srcFile)));
			fileWriter = new PrintWriter(new FileOutputStream(destFile), false);

			String s;
			
			while ((s = fileReader.readLine()) != null) 
				fileWriter.println(performLine(s, params));
			
			fileWriter.flush();
		} finally {
			Util.close(fileReader);
			Util.close(fileWriter);
		}
	}
	
	/**
	 * Keys are literal text, applied in the map's iteration order, so a later key can match text
	 * inserted by an earlier value; a key spanning two lines never matches.
	 */
	protected String performLine(String line, Map<String, String> params) {
		String resLine = line;
		Set<Map.Entry<String, String>> set = params.entrySet();
		Iterator<Map.Entry<String, String>> it = set.iterator();
		
		while(it.hasNext()) {
			Map.Entry<String, String> entry = it.next();
			resLine = resLine.replace(entry.getKey(), entry.getValue());
		}

		return resLine;
	}
}
