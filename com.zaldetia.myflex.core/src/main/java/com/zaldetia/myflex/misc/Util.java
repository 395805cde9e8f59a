package com.zaldetia.myflex.misc;

import com.zaldetia.myflex.common.internal.Activator;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;

/**
 * File utilities for the MyFlex plug-ins. The <code>depth</code> arguments take the
 * {@link IResource} depth values: {@link IResource#DEPTH_ZERO} copies nothing of a folder,
 * {@link IResource#DEPTH_ONE} the files directly in it, {@link IResource#DEPTH_INFINITE}
 * the whole tree.
 */
public final class Util {

	private static final int BUFF_SIZE = 8192;

	private Util() {
		// private constructor
	}

	/**
	 * Closes the given stream, reader, writer or socket, if any, ignoring errors.
	 */
	public static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}

	/**
	 * Copies one file to the destination file, creating its parent folders.
	 */
	public static void copyFile(File srcFile, File destFile, int depth) throws IOException {
		// isDirectory is tested first because mkdirs returns false for a folder that already
		// exists. The depth argument plays no part here.
		final File parent = destFile.getAbsoluteFile().getParentFile();
		if (!parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("Cannot create folder " + parent);
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(srcFile);
			out = new FileOutputStream(destFile);
			copy(in, out);
		} finally {
			close(in);
			close(out);
		}
	}

	/**
	 * Copies a file into the destination folder, or the contents of a folder down to the given depth.
	 */
	public static void copyFiles(File src, File destDir, int depth) throws IOException {
		// A single file is copied into destDir under its own name, whatever the depth.
		if (src.isFile()) {
			copyFile(src, new File(destDir, src.getName()), depth);
			return;
		}
		// listFiles returns null when src is not a readable folder.
		final File[] children = src.listFiles();
		if (children == null) {
			throw new IOException("Cannot read folder " + src);
		}
		for (int i = 0; i < children.length; i++) {
			// Folders are created only as a side effect of copying a file into them, so empty
			// subfolders are not reproduced.
			if (children[i].isFile() && depth != IResource.DEPTH_ZERO) {
				copyFile(children[i], new File(destDir, children[i].getName()), depth);
			} else if (children[i].isDirectory() && depth == IResource.DEPTH_INFINITE) {
				copyFiles(children[i], new File(destDir, children[i].getName()), depth);
			}
		}
	}

	/**
	 * Copies each file or folder of the list into the destination folder.
	 */
	public static void copyFiles(List<File> srcFiles, File destDir, int depth) throws IOException {
		// A folder lands in destDir under its own name. A file lands directly in destDir.
		for (File src : srcFiles) {
			if (src.isDirectory()) {
				copyFiles(src, new File(destDir, src.getName()), depth);
			} else {
				copyFiles(src, destDir, depth);
			}
		}
	}

	/**
	 * Extracts a zip archive (jar, war) into the destination folder.
	 */
	public static void unpack(String destDir, String archive, int depth) throws IOException {
		final ZipFile zipFile = new ZipFile(archive);
		try {
			final Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				final ZipEntry entry = entries.nextElement();
				final String name = entry.getName();
				// Below DEPTH_INFINITE, only top-level names are kept. "b.txt" and "a/" stay,
				// while "a/b.txt" and "a/b/" are skipped. Unlike copyFiles, DEPTH_ZERO still
				// extracts top-level files.
				if (depth != IResource.DEPTH_INFINITE && name.indexOf('/') != -1 && name.indexOf('/') != name.length() - 1) {
					continue;
				}
				final File destFile = new File(destDir, name);
				if (entry.isDirectory()) {
					destFile.mkdirs();
					continue;
				}
				// Needed for file entries whose folder entry is missing or comes later in the
				// archive.
				destFile.getParentFile().mkdirs();
				InputStream in = null;
				OutputStream out = null;
				try {
					in = zipFile.getInputStream(entry);
					out = new FileOutputStream(destFile);
					copy(in, out);
				} finally {
					close(in);
					close(out);
				}
			}
		} finally {
			zipFile.close();
		}
	}

	/**
	 * Refreshes the project from the file system, logging a failure.
	 */
	public static void refreshProject(IProject project, int depth) {
		try {
			project.refreshLocal(depth, null);
		} catch (CoreException e) {
			Activator.getDefault().getLog().log(e.getStatus());
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		final byte[] buffer = new byte[BUFF_SIZE];
		int read;
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}
}
