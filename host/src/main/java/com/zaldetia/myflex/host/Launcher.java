/*
 * Turns a launch request into a second JVM that runs Equinox and the IDE workbench, and returns
 * that JVM's outcome as an exit status. run scans each jar's manifest and keeps only OSGi bundles.
 * It writes a config.ini listing them into a fresh temporary directory, which also receives the
 * unpacked bundles. It then builds the child command around the nested Eclipse class, provides a
 * display if needed, and waits. The final status is 2 for a usage or framework error, the report
 * verdict when a test report is requested, and otherwise the child's exit code.
 */
package com.zaldetia.myflex.host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.eclipse.core.runtime.adaptor.EclipseStarter;

/**
 * Starts the Eclipse IDE workbench with the bundles of the given folders and jars on the given
 * workspace: <code>Launcher [-Dkey=value ...] pluginsDirOrJar[:pluginsDirOrJar...] workspace [eclipse args]</code>.
 * Jars without a Bundle-SymbolicName are left out; bundles that ask for the dir shape are unpacked.
 * Without a DISPLAY an Xvfb server is started for the workbench. With
 * <code>-Dmyflex.tests.report=file</code> the run succeeds only when that report begins with OK.
 */
public final class Launcher {

	private static final String FRAMEWORK = "org.eclipse.osgi";

	private static final String[][] START_LEVELS = {
		{ "org.apache.felix.scr", "@2:start" },
		{ "org.eclipse.equinox.common", "@2:start" },
		{ "org.eclipse.core.runtime", "@start" },
		{ "org.eclipse.equinox.event", "@2:start" },
	};

	private Launcher() {
	}

	public static void main(String[] args) throws Exception {
		System.exit(run(args));
	}

	public static int run(String[] args) throws Exception {
		final List<String> vmArgs = new ArrayList<String>();
		int i = 0;
		// Only leading -D arguments are collected, and they go to the child JVM rather than this
		// one.
		while (i < args.length && args[i].startsWith("-D")) {
			vmArgs.add(args[i++]);
		}
		if (args.length - i < 2) {
			System.err.println("Usage: Launcher [-Dkey=value ...] pluginsDirOrJar[" + File.pathSeparator + "...] workspace [eclipse args]");
			return 2;
		}
		final Path config = Files.createTempDirectory("myflex-config");
		File framework = null;
		final StringBuilder bundles = new StringBuilder();
		for (String location : args[i].split(File.pathSeparator)) {
			// A directory is listed one level deep; any other location is taken as a single jar.
			final File[] jars = new File(location).isDirectory() ? new File(location).listFiles() : new File[] { new File(location) };
			for (File jar : jars) {
				if (!jar.getName().endsWith(".jar")) {
					continue;
				}
				final Attributes manifest = manifest(jar);
				final String name = manifest == null ? null : manifest.getValue("Bundle-SymbolicName");
				if (name == null) {
					continue;
				}
				// Drops manifest directives, so "org.eclipse.core.runtime; singleton:=true"
				// becomes "org.eclipse.core.runtime".
				final String symbolicName = name.split(";")[0].trim();
				if (FRAMEWORK.equals(symbolicName)) {
					// The framework jar goes on the child's class path instead of into
					// osgi.bundles; with several, the last one scanned wins.
					framework = jar;
					continue;
				}
				File bundle = jar;
				if ("dir".equals(manifest.getValue("Eclipse-BundleShape"))) {
					// For example, "a_1.0.jar" unpacks to config/plugins/a_1.0.
					bundle = config.resolve("plugins").resolve(jar.getName().replace(".jar", "")).toFile();
					unpack(jar, bundle);
				}
				// The colons are escaped because config.ini is parsed as a properties file.
				// "reference:file:" makes Equinox use the bundle where it lies instead of copying
				// it.
				bundles.append(bundles.length() == 0 ? "" : ",").append("reference\\:file\\:").append(bundle.getAbsolutePath());
				for (String[] startLevel : START_LEVELS) {
					if (startLevel[0].equals(symbolicName)) {
						bundles.append(startLevel[1]);
					}
				}
			}
		}
		if (framework == null) {
			System.err.println("No " + FRAMEWORK + " bundle in " + args[i]);
			return 2;
		}
		// ISO-8859-1 is the encoding Properties reads from a stream.
		Files.write(config.resolve("config.ini"), ("osgi.bundles=" + bundles + "\n"
				+ "osgi.bundles.defaultStartLevel=4\n"
				+ "eclipse.application=org.eclipse.ui.ide.workbench\n"
				+ "org.eclipse.update.reconcile=false\n"
				// a bundle whose activator fails (the licence core with the placeholder key) still serves its classes
				+ "osgi.compatibility.errorOnFailedStart=false\n").getBytes("ISO-8859-1"));

		final List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.addAll(vmArgs);
		command.add("-cp");
		// Besides the framework, the class path holds this class's own jar or class folder, so the
		// child can load Launcher.Eclipse.
		command.add(framework.getAbsolutePath() + File.pathSeparator
				+ new File(Launcher.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath());
		command.add(Eclipse.class.getName());
		command.add("-configuration");
		command.add(config.toUri().toString());
		command.add("-data");
		command.add(new File(args[i + 1]).getAbsolutePath());
		command.add("-consoleLog");
		for (int a = i + 2; a < args.length; a++) {
			command.add(args[a]);
		}
		final ProcessBuilder eclipse = new ProcessBuilder(command).inheritIO();
		Process xvfb = null;
		final String display = System.getenv("DISPLAY");
		if (display == null || display.length() == 0) {
			// Display numbers are tried from 99 upward, skipping any with a socket or lock file.
			int number = 99;
			while (new File("/tmp/.X11-unix/X" + number).exists() || new File("/tmp/.X" + number + "-lock").exists()) {
				number++;
			}
			xvfb = new ProcessBuilder("Xvfb", ":" + number, "-screen", "0", "1600x1200x24", "-nolisten", "tcp").inheritIO().start();
			// Waits at most 100 × 100 ms, about 10 s, for the socket, then starts Eclipse even if
			// it never appeared.
			for (int wait = 0; wait < 100 && !new File("/tmp/.X11-unix/X" + number).exists(); wait++) {
				Thread.sleep(100);
			}
			eclipse.environment().put("DISPLAY", ":" + number);
		}
		// The workspace is deleted before the child starts.
		for (String vmArg : vmArgs) {
			if (vmArg.startsWith("-Dmyflex.tests.report=")) {
				// tests start on a new workspace
				delete(new File(args[i + 1]));
			}
		}
		try {
			final int exitCode = eclipse.start().waitFor();
			for (String vmArg : vmArgs) {
				// Only the first report argument counts. When it is given, the report's verdict
				// replaces Eclipse's exit code.
				if (vmArg.startsWith("-Dmyflex.tests.report=")) {
					final File report = new File(vmArg.substring(vmArg.indexOf('=') + 1));
					if (!report.isFile()) {
						System.err.println("No test report " + report + ": Eclipse ended with " + exitCode);
						return 1;
					}
					final String text = new String(Files.readAllBytes(report.toPath()), "UTF-8");
					System.out.println(text);
					return text.startsWith("OK") ? 0 : 1;
				}
			}
			return exitCode;
		} finally {
			// Runs even when starting or waiting fails, so Xvfb never outlives the run.
			if (xvfb != null) {
				xvfb.destroy();
			}
		}
	}

	/** The Eclipse process: runs the application, then ends with its exit code. */
	public static final class Eclipse {

		public static void main(String[] args) throws Exception {
			final Object result = EclipseStarter.run(args, null);
			// A result that is not an Integer, null included, ends the process with 0.
			System.exit(result instanceof Integer ? ((Integer) result).intValue() : 0);
		}
	}

	/**
	 * Deletes children first, because a directory must be empty to be deleted; failed deletions
	 * are ignored.
	 */
	private static void delete(File file) {
		final File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	/**
	 * Returns null for a jar without a manifest; the jar is closed in both cases.
	 */
	private static Attributes manifest(File jar) throws IOException {
		final JarFile jarFile = new JarFile(jar);
		try {
			return jarFile.getManifest() == null ? null : jarFile.getManifest().getMainAttributes();
		} finally {
			jarFile.close();
		}
	}

	private static void unpack(File jar, File dir) throws IOException {
		final JarFile jarFile = new JarFile(jar);
		try {
			for (Enumeration<JarEntry> entries = jarFile.entries(); entries.hasMoreElements();) {
				final JarEntry entry = entries.nextElement();
				final File file = new File(dir, entry.getName());
				if (entry.isDirectory()) {
					file.mkdirs();
					continue;
				}
				// The parent is created because entries may come without their directory entries.
				file.getParentFile().mkdirs();
				final InputStream in = jarFile.getInputStream(entry);
				try {
					// Throws if the file already exists; run only unpacks into its fresh temporary
					// directory.
					Files.copy(in, file.toPath());
				} finally {
					in.close();
				}
				// a script the bundle runs
				if (new String(Files.readAllBytes(file.toPath()), "ISO-8859-1").startsWith("#!")) {
					file.setExecutable(true);
				}
			}
		} finally {
			jarFile.close();
		}
	}
}
