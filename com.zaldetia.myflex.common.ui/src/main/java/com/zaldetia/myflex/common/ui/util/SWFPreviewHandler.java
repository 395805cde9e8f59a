package com.zaldetia.myflex.common.ui.util;

import com.zaldetia.myflex.misc.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

/**
 * Prepares the HTML page that embeds a SWF file for a browser.
 */
public class SWFPreviewHandler {

	private final File swfFile;

	private final File deployedFile;

	/**
	 * @param swfFile the SWF file to show
	 * @param deployedFile where the SWF is deployed for the page, or <code>null</code> to show it where it is
	 */
	public SWFPreviewHandler(File swfFile, File deployedFile) {
		this.swfFile = swfFile;
		this.deployedFile = deployedFile;
	}

	/**
	 * Writes the HTML wrapper page of the SWF, beside the deployed SWF or in the temporary folder.
	 * @return the HTML page
	 */
	public File getPreviewFile() throws IOException {
		// Without a deployed file, the page goes to java.io.tmpdir and refers to the SWF where it
		// is. With one, the SWF is copied first and the page is written beside the copy. Each call
		// overwrites the same page.
		File swf = swfFile;
		File folder = new File(System.getProperty("java.io.tmpdir"));
		if (deployedFile != null) {
			Util.copyFile(swfFile, deployedFile, 0);
			swf = deployedFile;
			folder = deployedFile.getAbsoluteFile().getParentFile();
		}
		// Only a trailing lowercase ".swf" is removed: "app.swf" gives "app.html", but "app.SWF"
		// gives "app.SWF.html".
		final String name = swf.getName().replaceFirst("\\.swf$", "");
		final File page = new File(folder, name + ".html");
		final Writer writer = new OutputStreamWriter(new FileOutputStream(page), "UTF-8");
		try {
			writer.write("<html><head><title>" + name + "</title></head>\n"
					+ "<body style=\"margin:0\"><embed src=\"" + swf.toURI() + "\" type=\"application/x-shockwave-flash\""
					+ " width=\"100%\" height=\"100%\"/></body></html>\n");
		} finally {
			Util.close(writer);
		}
		return page;
	}
}
