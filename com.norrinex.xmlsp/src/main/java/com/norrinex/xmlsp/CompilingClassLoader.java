/*
 * Class loader that compiles Java source on demand: findClass resolves a source folder and output
 * folder, runs the JDK's javac through reflection when the class file is missing, older than its
 * source or compilation is forced, then reads the class file and defines it. Paths come from the
 * context path's java and WEB-INF/classes folders or, failing that, from XmlspProperties, which
 * also lists library folders whose jars join the compile class path. getSettings must run before
 * internalGetClassBytes, because it fills the path fields those steps read.
 */
package com.norrinex.xmlsp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;

public class CompilingClassLoader extends ClassLoader {
	/**
	 * Without a context path, source and output folders can come only from XmlspProperties.
	 */
	public CompilingClassLoader(ClassLoader parent) {
		super(parent);
		if(logger.isDebugEnabled()) 
			logger.debug("1 ARG CONSTRUCTOR");
	}
	/**
	 * Sources are looked for under contextPath/java and classes written to
	 * contextPath/WEB-INF/classes.
	 */
	public CompilingClassLoader(ClassLoader parent, String contextPath ) {
		this(parent);
		_contextPath = contextPath;
		if(logger.isDebugEnabled()) 
			logger.debug("2 ARG CONSTRUCTOR: " +_contextPath);
	}

	static Logger logger = Logger.getLogger(CompilingClassLoader.class);
	/**
	 * These settings are rewritten by getSettings before each load and read by the compile and
	 * lookup steps; sourcePath may list several folders separated by ';'.
	 */
	String sourcePath = null;
	String classPath  = null;
	String relativeClassPath = null;
	String  librariesClassPath = null;
	boolean forceCompilation = false;

	/**
	 * Reads the whole file into a byte array.
	 * Throws an IOException if the file cannot be read completely.
	 */
	private byte[] getBytes(String filename) throws IOException {
		File file = new File(filename);
		long len = file.length();
		byte[] raw = new byte[(int)len];
		FileInputStream fin = null;
		try{
			fin = new FileInputStream(file);
			int r = fin.read(raw);
			if (r != len)
				throw new IOException("Can't read all, " + r + " != " + len);
		}finally{
			if(fin != null) try{ fin.close(); }catch(IOException e){}
		}
		return raw;
	}
	/**
	 * Resolved once and shared by all loaders; if the JDK tools classes are absent, compile throws
	 * IllegalStateException.
	 */
	private static Class javacMain;
	private static Method javacCompile;
	/**
	 * True only when javac returns status 0; captured messages go to _errors, and any reflection
	 * failure becomes IllegalStateException carrying only the message.
	 */
	private synchronized boolean compile(String  javaFile, String folder) {
		System.out.println("COMPILE " + javaFile + " PATH: "+ sourcePath + "/" + _contextPath);
		try {
			if (logger.isDebugEnabled()) logger.debug("Compiling "+ javaFile + "...");
			if (javacCompile == null) {
				javacMain = Class.forName("com.sun.tools.javac.Main");
				javacCompile = javacMain.getMethod("compile", new String[0].getClass());
			}

			// The output folder is searched first, then javac.classpath, then library jars; e.g.
			// folder /app/java with ../WEB-INF/classes gives /app/java/../WEB-INF/classes.
			String compileClassPath = folder + "/" + relativeClassPath;
			if (classPath != null)
				compileClassPath += File.pathSeparator + classPath;
			if (librariesClassPath != null)
				compileClassPath += File.pathSeparator + librariesClassPath;
			if (logger.isDebugEnabled()) logger.debug("Compile class path: " + compileClassPath);

			Object javac = javacMain.newInstance();
			String[] args = { "-g", "-d", folder + "/" + relativeClassPath,"-sourcepath", folder, "-classpath", compileClassPath, javaFile  };
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int status;
			// capture compiler output; one loader at a time, as System.err is shared
			synchronized (CompilingClassLoader.class) {
				PrintStream err = System.err;
				System.setErr(new PrintStream(bos, true));
				try {
					status = ((Integer) javacCompile.invoke(javac, new Object[] { args })).intValue();
				} finally {
					System.err.flush();
					System.setErr(err);
				}
			}

			if (logger.isDebugEnabled()) logger.debug("Done compiling "+ javaFile + "(" + status + ")");
			// Empty output is stored as null, so getCompilationErrors then reports no errors.
			_errors = bos.toString();
			if (_errors != null && _errors.length() > 0)
				logger.error(_errors);
			else
				_errors = null;

			return status == 0;
		}
		catch (Exception e) {
			logger.error("Internal error", e);
			throw new IllegalStateException(e.getMessage());
		}
	}

	/**
	 * Returns the first listed folder holding the file, or an empty string when none does, and
	 * callers then build paths from that empty folder.
	 */
	private String findFileFolder(String filename){
		StringTokenizer st = new StringTokenizer(sourcePath, ";");
		boolean found = false;
		String folder= "";
		while(st.hasMoreTokens()){
			folder = st.nextToken();
			String fullname = folder + "/" + filename;
			File file = new File(fullname);
			found = file.exists();
			if (found)
				break;
		}
		if (!found)
			logger.error("File " + filename + " is not found on the CCL Class Path. WebServices regeneration may be required.");
		return (found ? folder : "");
	}

	/**
	 * Called after parent delegation fails; settings are refreshed first so the path fields belong
	 * to this class name.
	 */
	protected Class findClass(String name) throws ClassNotFoundException {
		// resource bundles are not loaded dynamically
		if (name.indexOf("resources.") == 0)
			throw new ClassNotFoundException("CCL will not perform dynamic loading of resource bundle files");
		getSettings(name);

		// check if already loaded
		Class clazz = findLoadedClass(name);
		if (clazz != null) {
			if (logger.isDebugEnabled()) logger.debug("Class " + name + " has been already loaded by CCL");
			return clazz;
		}

		byte[] raw = internalGetClassBytes(name, forceCompilation);
		return defineClass(name, raw, 0, raw.length);
	}
	protected Enumeration findResources(String name) throws IOException {
		URL url = findResource(name);
		Set set = (url != null ? Collections.singleton(url) : Collections.EMPTY_SET);
		return Collections.enumeration(set);
	}
	// looks in the source folder first, then in the classes folder
	protected URL findResource(String name) {
		URL url = findResource(name, new File(_contextPath + "/java"));
		if (url != null)
			return url;
		return findResource(name, new File(_contextPath + "/WEB-INF/classes"));
	}
	private URL findResource(String name, File baseDir) {
		try {
			File sourceResource = new File(baseDir, name);
			if (!sourceResource.exists())
				return null;
			return sourceResource.toURL();
		}catch(MalformedURLException e){
			logger.error("Cannot find resource '" + name + "'", e);
			return null;
		}
	}

	/**
	 * Context-path folders are tried first and cleared if the class's source file or the output
	 * folder is missing; properties, when present, then fill the cleared paths and set the class
	 * path, force flag and library jars.
	 */
	private void getSettings(String className) throws ClassNotFoundException {
		Properties prop = XmlspProperties.getInstance();
		if (logger.isDebugEnabled()) logger.debug("className: " + className);
		// Nested classes use their outer source: com/x/Foo$Bar becomes com/x/Foo.
		String namePath = className.replace('.', '/');
		int i = namePath.indexOf("$");
		if (i != -1)
			namePath = namePath.substring(0, i);

		if (_contextPath != null){
			sourcePath = _contextPath + "/java";
			relativeClassPath = "../WEB-INF/classes";	// classes go into a separate directory
		}
		File javaFile = new File(sourcePath + "/" + namePath + ".java");
		File classesDir = new File(sourcePath + "/" + relativeClassPath);
		if (!javaFile.exists()){
			sourcePath = null;
			relativeClassPath = null;
			logger.error("Source file not found: " + javaFile);
		}
		if (!classesDir.exists()){
			sourcePath = null;
			relativeClassPath = null;
			logger.error("Classes dir not found: " + classesDir);
		}

		if (prop != null){
			if (sourcePath == null){
			    sourcePath = prop.getProperty("javac.sourcepath");
				relativeClassPath = prop.getProperty("relative.classpath");
			}
			classPath = prop.getProperty("javac.classpath");
			forceCompilation = "true".equals(prop.getProperty("forceCompilation"));

			// collect all jars from the library directories
			librariesClassPath = "";
			// E.g. /lib/a;/lib/b, with x.jar and notes.txt in /lib/a and /lib/b missing, warns for
			// /lib/b and yields /lib/a/x.jar.
			String libPathList = prop.getProperty("libraries.path");
			if (libPathList != null){
				StringTokenizer tokenizer = new StringTokenizer(libPathList, ";");
				while(tokenizer.hasMoreTokens()){
					String libPath = tokenizer.nextToken();
					File libDir = new File(libPath);
					if (!libDir.exists() || !libDir.isDirectory())
						logger.warn("Library directory not found: " + libDir);
					else{
						File[] files = libDir.listFiles();
						for(int j = 0; j < files.length; j++){
							File file = files[j];
							if (file.isFile() && file.getName().endsWith(".jar"))
								librariesClassPath += File.pathSeparator + file.getPath();
							else
								logger.debug("Skipping: " + file);
						}
					}
				}
			}
			// Drops the separator each appended jar leads with; no jars leaves null, so compile
			// adds no library entry.
			librariesClassPath = (librariesClassPath.length() > 0 ? librariesClassPath.substring(1) : null);
		}

        
		if (logger.isDebugEnabled()) {
			logger.debug( "namePath: " + namePath + "\n" +
						  "sourceName: " + sourcePath +  "\n" +
						  "relativeClassPath: " + relativeClassPath + "\n" + 
						  "librariesClassPath: " + librariesClassPath);
		}

		if (sourcePath == null || relativeClassPath == null)
			throw new ClassNotFoundException("Source-destination or classpath for dynamic class " + className +" can not be found. Please check XspStudio studio.config.xml or xmlsp.properties.");
	}

	/**
	 * Nested classes are never compiled here but read from the class file that compiling the outer
	 * source produced. E.g. com.x.Foo in /app/java reads
	 * /app/java/../WEB-INF/classes/com/x/Foo.class.
	 */
	private byte[] internalGetClassBytes(String name, boolean forceCompile) throws ClassNotFoundException{
		String fileStub = name.replace('.', '/');
		String folder;
		String javaFilename;
		String classFilename;

		int dollarIndex = fileStub.indexOf("$");
		if (dollarIndex == -1){
			folder = findFileFolder(fileStub + ".java");
		}
		else{
			folder = findFileFolder(fileStub.substring(0, dollarIndex) + ".java");
		}
		javaFilename  = folder + "/" +fileStub+".java";
		classFilename = folder + "/" + relativeClassPath + "/" +fileStub+".class";
		logger.debug("source file name:"+javaFilename+" class file name:"+classFilename);
		if(dollarIndex == -1 && !folder.equals("")) {
			File javaFile = new File(javaFilename);
			File classFile = new File(classFilename);
			// File.lastModified gives 0 for a missing file, so a missing class file always counts
			// as outdated.
			boolean outdated = javaFile.lastModified() > classFile.lastModified();
			if (forceCompile)
				outdated = true;
			if(logger.isDebugEnabled()){
				logger.debug("\texists:" + classFile.exists() + "  outdated:" + outdated);
			}
			if ( !classFile.exists() || outdated){
					// A javac failure carries the captured messages; a success that still leaves
					// no class file ends in ClassNotFoundException.
					if ( !compile(javaFilename, folder)) 
						throw  new CompilationErrorsException("COMPILATION_ERRORS", _errors);
					if (!classFile.exists()) throw new ClassNotFoundException("Compile failed: "+javaFilename);
			}
		}
		// A missing class file, including when no source folder was found, ends here as
		// ClassNotFoundException.
		try {
			return getBytes(classFilename);
		}catch(IOException ie) {
			logger.debug("Could not get bytes for "+classFilename);
			throw new ClassNotFoundException(ie.toString());
		}
	}

	/**
	 * Same settings and compile steps as findClass, but the bytes are returned without defining a
	 * class.
	 */
	public byte[] getClassBytes(String name) throws ClassNotFoundException {
		getSettings(name);
		return internalGetClassBytes(name, forceCompilation);
	}
	/**
	 * Output of this loader's latest compile, or null if it printed nothing or none has run.
	 */
	public String getCompilationErrors(){
		return _errors;
	}
	private String _contextPath = null;
	private String _errors = null;
}
