/*
 * Tests the core utilities on real workspace projects, temporary files, the default JVM and the
 * test bundle. The helpers project and read are also used by the other test classes. project
 * recreates a named project from scratch with at most one file. read reads a project file from
 * disk as UTF-8. Holder and BadHolder are targets for Resources.initializeResources, which sets
 * static fields from a properties file in a bundle.
 */
package com.zaldetia.myflex.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zaldetia.myflex.core.MyFlexRuntimeException;
import com.zaldetia.myflex.misc.AntRunnerEx;
import com.zaldetia.myflex.misc.FlexPathExtractor;
import com.zaldetia.myflex.misc.FlexPathModifier;
import com.zaldetia.myflex.misc.JavaPathModifier;
import com.zaldetia.myflex.misc.PathUtil;
import com.zaldetia.myflex.misc.xml.XMLModifier;
import com.zaldetia.myflex.util.Natures;
import com.zaldetia.myflex.util.Resources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.OperationCanceledException;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.JavaRuntime;
import org.junit.Test;

/** The shared utilities of com.zaldetia.myflex.core on real projects, files and bundles. */
public class CoreUtilitiesTest {

	/** Holder class filled by {@link Resources#initializeResources}. */
	public static class Holder {
		/**
		 * The test expects this field to be set to an existing file whose content contains the Ant
		 * greeting.
		 */
		static File buildFile;
	}

	public static class BadHolder {
		/**
		 * The test expects initialization to fail for this class because the properties file gives
		 * nothing for this field.
		 */
		static File missing;
	}

	/**
	 * Creates a fresh project each time, so a test or another test class can reuse a name without
	 * leftovers. With a null fileName no file is made and content is ignored.
	 */
	static IProject project(String name, String fileName, String content) throws Exception {
		final IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		if (project.exists()) {
			// The first flag deletes the project's content on disk too, and the second forces
			// deletion of resources that are out of sync.
			project.delete(true, true, null);
		}
		project.create(null);
		project.open(null);
		if (fileName != null) {
			// The content is written as UTF-8 bytes, with force set so the file is created even if
			// the workspace is out of sync.
			project.getFile(fileName).create(new ByteArrayInputStream(content.getBytes("UTF-8")), true, null);
		}
		return project;
	}

	static String read(IProject project, String fileName) throws Exception {
		// Reads through the file's location on disk, so it sees exactly what the code under test
		// wrote.
		return new String(Files.readAllBytes(project.getFile(fileName).getLocation().toFile().toPath()), "UTF-8");
	}

	@Test
	public void antRunnerExRunsABuildFileInAnExternalJvmAndItsOutputReachesTheCaller() throws Exception {
		// Both the directory name and the file name contain spaces, so the path has to pass intact
		// to the external JVM.
		final File dir = Files.createTempDirectory("ant build").toFile();
		final File buildFile = new File(dir, "build file.xml");
		Files.write(buildFile.toPath(), "<project default=\"hello\"><target name=\"hello\"><echo message=\"Hello from Ant\"/></target></project>".getBytes("UTF-8"));
		final AntRunnerEx runner = new AntRunnerEx("1.5", JavaRuntime.getCompositeIdFromVM(JavaRuntime.getDefaultVMInstall()));
		runner.setBuildFileLocation(buildFile.getAbsolutePath());
		final PrintStream out = System.out;
		final ByteArrayOutputStream output = new ByteArrayOutputStream();
		// System.out is swapped so the Ant output reaching the caller can be captured. The old
		// stream is restored in finally even if run throws.
		System.setOut(new PrintStream(output, true));
		try {
			runner.run();
		} finally {
			System.setOut(out);
		}
		assertTrue(output.toString(), output.toString().contains("Hello from Ant"));
		assertTrue(output.toString(), output.toString().contains("BUILD SUCCESSFUL"));
	}

	@Test
	public void antRunnerExReportsAFailedBuildAndStopsACancelledOne() throws Exception {
		final File dir = Files.createTempDirectory("ant build").toFile();
		final File buildFile = new File(dir, "build.xml");
		final String compositeId = JavaRuntime.getCompositeIdFromVM(JavaRuntime.getDefaultVMInstall());
		Files.write(buildFile.toPath(), "<project default=\"broken\"><target name=\"broken\"><fail message=\"Broken build\"/></target></project>".getBytes("UTF-8"));
		AntRunnerEx runner = new AntRunnerEx("1.5", compositeId);
		runner.setBuildFileLocation(buildFile.getAbsolutePath());
		try {
			// A build that runs the fail task makes run throw a CoreException whose status message
			// contains the exit code 1.
			runner.run();
			fail("the build failed");
		} catch (CoreException e) {
			assertTrue(e.getStatus().getMessage(), e.getStatus().getMessage().contains("exit code 1"));
		}
		final File marker = new File(dir, "built");
		// The slow build sleeps 6 seconds before touching the marker file, so the marker shows
		// whether the process ran to the end.
		Files.write(buildFile.toPath(), ("<project default=\"slow\"><target name=\"slow\"><sleep seconds=\"6\"/><touch file=\"" + marker.getAbsolutePath()
				+ "\"/></target></project>").getBytes("UTF-8"));
		runner = new AntRunnerEx("1.5", compositeId);
		runner.setBuildFileLocation(buildFile.getAbsolutePath());
		final NullProgressMonitor monitor = new NullProgressMonitor();
		// The monitor is cancelled from another thread 1.5 seconds after the build starts.
		new Thread(() -> {
			try {
				Thread.sleep(1500);
			} catch (InterruptedException e) {
			}
			monitor.setCanceled(true);
		}).start();
		final long start = System.currentTimeMillis();
		try {
			runner.run(monitor);
			fail("the build was cancelled");
		} catch (OperationCanceledException e) {
			// Cancellation must end run within 5 seconds, well before the build's 6-second sleep
			// would finish.
			assertTrue(System.currentTimeMillis() - start < 5000);
		}
		// Waiting 8 seconds covers the 6-second sleep. A missing marker then shows that the
		// external build itself was stopped, not only that run returned.
		Thread.sleep(8000);
		assertFalse(marker.exists());
	}

	@Test
	public void flexPathExtractorKeepsAFilePathThatNamesNoProject() throws Exception {
		// With a null argument, a path whose first segment names no workspace project comes back
		// unchanged.
		assertEquals("/usr/lib/flex/Charts.swc", new FlexPathExtractor(null).updatePath("/usr/lib/flex/Charts.swc"));
	}

	@Test
	public void pathUtilExcludesAFolderFromTheProjectSourceEntryKeepingItsSettings() throws Exception {
		// The source entry covers the project root (empty path) and carries an inclusion pattern,
		// its own output folder and an extra attribute, all of which must survive the change.
		final IProject project = project("ExcludeSource", ".classpath", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<classpath>\n"
				+ "<classpathentry kind=\"src\" path=\"\" including=\"**/*.java\" output=\"classes\"><attributes><attribute name=\"optional\" value=\"true\"/></attributes></classpathentry>\n"
				+ "<classpathentry kind=\"output\" path=\"bin\"/>\n</classpath>");
		Natures.addNature(project, JavaCore.NATURE_ID);
		final IJavaProject javaProject = JavaCore.create(project);
		// The exclusion is added to the existing root entry; the asserts below check that its
		// other settings are kept.
		new PathUtil().addExcludeSource(javaProject, "bin/");
		final IClasspathEntry entry = javaProject.getRawClasspath()[0];
		assertEquals("bin/", entry.getExclusionPatterns()[0].toString());
		assertEquals("**/*.java", entry.getInclusionPatterns()[0].toString());
		// The entry's relative output folder reads back as a full workspace path under the
		// project.
		assertEquals(project.getFullPath().append("classes"), entry.getOutputLocation());
		assertEquals("optional", entry.getExtraAttributes()[0].getName());
	}

	@Test
	public void flexPathModifierAddsALibraryPathEntryOnceAndRemovesIt() throws Exception {
		final IProject project = project("FlexLibraryPath", ".actionScriptProperties",
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<actionScriptProperties mainApplicationPath=\"Main.mxml\"><compiler sourceFolderPath=\"src\">"
				+ "<libraryPath defaultLinkType=\"1\">\n<libraryPathEntry kind=\"4\" path=\"\"/>\n</libraryPath></compiler></actionScriptProperties>");
		// The first add returns true and the second returns false, so adding the same path twice
		// does not duplicate the entry.
		assertTrue(new FlexPathModifier(project, "/libs/Log4Flex.swc").modify(XMLModifier.ADD_OP_TYPE));
		assertFalse(new FlexPathModifier(project, "/libs/Log4Flex.swc").modify(XMLModifier.ADD_OP_TYPE));
		assertTrue(read(project, ".actionScriptProperties").contains("<libraryPathEntry kind=\"3\" linkType=\"1\" path=\"/libs/Log4Flex.swc\""));
		// The project stays open after its settings file is rewritten.
		assertTrue(project.isOpen());
		assertTrue(new FlexPathModifier(project, "/libs/Log4Flex.swc").modify(XMLModifier.REMOVE_OP_TYPE));
		assertFalse(read(project, ".actionScriptProperties").contains("Log4Flex.swc"));
		// Removing the path leaves the original SDK entry in place.
		assertTrue(read(project, ".actionScriptProperties").contains("kind=\"4\""));
	}

	@Test
	public void javaPathModifierAddsLibraryEntriesToTheClasspath() throws Exception {
		final IProject project = project("JavaLibraryPath", ".classpath",
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<classpath>\n<classpathentry kind=\"src\" path=\"src\"/>\n</classpath>");
		// Each path becomes its own lib entry, and the existing source entry stays.
		assertTrue(new JavaPathModifier(project, new String[] { "lib/a.jar", "lib/b.jar" }).modify(XMLModifier.ADD_OP_TYPE));
		final String classpath = read(project, ".classpath");
		assertTrue(classpath, classpath.contains("<classpathentry kind=\"lib\" path=\"lib/a.jar\"/>"));
		assertTrue(classpath, classpath.contains("<classpathentry kind=\"lib\" path=\"lib/b.jar\"/>"));
		assertTrue(classpath, classpath.contains("kind=\"src\""));
	}

	@Test
	public void naturesAddAndRemoveANatureAndABuilder() throws Exception {
		final IProject project = project("Natures", null, null);
		Natures.addNature(project, JavaCore.NATURE_ID);
		assertTrue(Natures.hasNature(project, JavaCore.NATURE_ID));
		// The builder added with true ends up ahead of the one added afterwards with false. After
		// removing the first, the other moves to index 0.
		Natures.addBuilder(project, "com.zaldetia.myflex.tests.builder", true);
		Natures.addBuilder(project, JavaCore.BUILDER_ID, false);
		IProjectDescription description = project.getDescription();
		assertEquals("com.zaldetia.myflex.tests.builder", description.getBuildSpec()[0].getBuilderName());
		Natures.removeBuilder(project, "com.zaldetia.myflex.tests.builder");
		assertEquals(JavaCore.BUILDER_ID, project.getDescription().getBuildSpec()[0].getBuilderName());
		Natures.removeNature(project, JavaCore.NATURE_ID);
		assertFalse(Natures.hasNature(project, JavaCore.NATURE_ID));
	}

	@Test
	public void resourcesFillAHolderClassFromTheBundlePropertiesAndNameAMissingProperty() throws Exception {
		// Reads holder.properties from the test bundle and sets Holder's static fields from it.
		Resources.initializeResources(Platform.getBundle("com.zaldetia.myflex.tests"), "holder.properties", Holder.class);
		assertTrue(Holder.buildFile.isFile());
		assertTrue(new String(Files.readAllBytes(Holder.buildFile.toPath()), "UTF-8").contains("Hello from Ant"));
		try {
			Resources.initializeResources(Platform.getBundle("com.zaldetia.myflex.tests"), "holder.properties", BadHolder.class);
			fail("no property for the field");
		} catch (MyFlexRuntimeException e) {
			// The test expects status code 117 when a field has no property.
			assertEquals(117, e.getStatus().getCode());
		}
	}
}
