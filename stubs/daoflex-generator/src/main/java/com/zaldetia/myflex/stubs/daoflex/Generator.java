/* Stand-in for the DAOFlex generator that Clear Data Builder's daoflex-build.xml runs: it compiles the
 * project's sources into the web application and writes the Flex destination (and, with openAMF, the
 * OpenAMF service) of each DAO class. Written for MyFlex from the build file and the builder's
 * properties; not the original generator. */
package com.zaldetia.myflex.stubs.daoflex;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/**
 * Arguments: the Java project root, the web root, the external class path (entries separated by ';'),
 * openAMF (true or false) and the source files (separated by the path separator).
 * A DAO class is a class whose source carries a <code>@daoflex:webservice</code> or
 * <code>@daoflex:sql</code> tag; its destination id is the class name.
 */
public final class Generator {

	private static final Pattern DAO_TAG = Pattern.compile("@daoflex:(webservice|sql)\\b"); //$NON-NLS-1$

	private static final Pattern PACKAGE = Pattern.compile("^\\s*package\\s+([\\w.]+)\\s*;", Pattern.MULTILINE); //$NON-NLS-1$

	private Generator() {
	}

	public static void main(String[] args) throws IOException {
		File projectRoot = new File(args[0]);
		File webRoot = new File(args[1]);
		List<String> sources = new ArrayList<String>();
		for (String source : args[4].split(File.pathSeparator)) {
			if (source.length() > 0) {
				sources.add(source);
			}
		}
		if (sources.isEmpty()) {
			System.out.println("DAOFlex: no sources to generate from");
			return;
		}
		if (!compile(projectRoot, webRoot, args[2], sources)) {
			System.exit(1);
		}
		File flex = new File(webRoot, "WEB-INF/flex"); //$NON-NLS-1$
		for (String source : sources) {
			String text = new String(Files.readAllBytes(new File(source).toPath()), StandardCharsets.UTF_8);
			if (!DAO_TAG.matcher(text).find()) {
				continue;
			}
			Matcher packageMatcher = PACKAGE.matcher(text);
			String simpleName = new File(source).getName().replaceFirst("\\.java$", ""); //$NON-NLS-1$ //$NON-NLS-2$
			String className = packageMatcher.find() ? packageMatcher.group(1) + "." + simpleName : simpleName; //$NON-NLS-1$
			String path = className.replace('.', '/') + ".xml"; //$NON-NLS-1$
			String destination = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<destination id=\"" + className + "\">\n" //$NON-NLS-1$ //$NON-NLS-2$
					+ "\t<properties>\n\t\t<source>" + className + "</source>\n\t</properties>\n</destination>\n"; //$NON-NLS-1$ //$NON-NLS-2$
			write(new File(flex, "daoflex/remoting-config/" + path), destination); //$NON-NLS-1$
			if (new File(flex, "data-management-config.xml").isFile()) { //$NON-NLS-1$
				write(new File(flex, "daoflex/data-management-config/" + path), destination); //$NON-NLS-1$
			}
			if (Boolean.parseBoolean(args[3])) {
				write(new File(webRoot, "WEB-INF/openamf/" + path), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<openamf-config>\n" //$NON-NLS-1$ //$NON-NLS-2$
						+ "\t<service name=\"" + className + "\" class=\"" + className + "\"/>\n</openamf-config>\n"); //$NON-NLS-1$ //$NON-NLS-2$
			}
			System.out.println("DAOFlex: destination " + className);
		}
	}

	/** Compiles the sources into WEB-INF/classes of the web root, against the external class path and WEB-INF/lib. */
	private static boolean compile(File projectRoot, File webRoot, String externalClasspath, List<String> sources) {
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		if (compiler == null) {
			System.err.println("DAOFlex: no Java compiler in " + System.getProperty("java.home")); //$NON-NLS-1$
			return false;
		}
		File classes = new File(webRoot, "WEB-INF/classes"); //$NON-NLS-1$
		classes.mkdirs();
		StringBuilder classpath = new StringBuilder(classes.getPath());
		for (String entry : externalClasspath.split(";")) { //$NON-NLS-1$
			if (entry.length() > 0) {
				classpath.append(File.pathSeparator).append(entry);
			}
		}
		File[] jars = new File(webRoot, "WEB-INF/lib").listFiles(); //$NON-NLS-1$
		for (int i = 0; jars != null && i < jars.length; i++) {
			classpath.append(File.pathSeparator).append(jars[i].getPath());
		}
		List<String> arguments = new ArrayList<String>();
		arguments.add("-nowarn"); //$NON-NLS-1$
		arguments.add("-encoding"); //$NON-NLS-1$
		arguments.add("UTF-8"); //$NON-NLS-1$
		arguments.add("-d"); //$NON-NLS-1$
		arguments.add(classes.getPath());
		arguments.add("-sourcepath"); //$NON-NLS-1$
		arguments.add(new File(projectRoot, "src").getPath()); //$NON-NLS-1$
		arguments.add("-classpath"); //$NON-NLS-1$
		arguments.add(classpath.toString());
		arguments.addAll(sources);
		System.out.println("DAOFlex: compiling " + sources.size() + " source file(s) into " + classes);
		return compiler.run(null, System.out, System.err, arguments.toArray(new String[arguments.size()])) == 0;
	}

	private static void write(File file, String text) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}
}
