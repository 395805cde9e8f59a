package com.zaldetia.myflex.util;

import com.zaldetia.myflex.core.CoreCodes;
import com.zaldetia.myflex.core.MyFlex;
import com.zaldetia.myflex.core.MyFlexException;

import java.text.MessageFormat;

import org.eclipse.core.resources.ICommand;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.CoreException;

public final class Natures {
	
	private Natures() {
		// private constructor 
	}
	
	/**
	 * Add to the spec the builder with given id. If a command with the same id
	 * already exists in the spec no changes are made.
	 * @param project the project to add the builder to
	 * @param builderId the build command id
	 * @param beforeOther put as first builder
	 */
	public static void addBuilder(IProject project, 
			String builderId,
			boolean beforeOther) throws CoreException {
		// Nothing is saved when the builder id is already in the spec.
		IProjectDescription description = project.getDescription();
		int commandIndex = getCommandIndex(description.getBuildSpec(), builderId);
		if (commandIndex == -1) {
			ICommand command = description.newCommand();
			command.setBuilderName(builderId);
			// setCommand only changes the description. The project.setDescription call below is
			// what stores the change.
			setCommand(description, command, builderId, beforeOther);
			
			project.setDescription(description, null);
		}
	}
	
	/**
	 * remove the builder from spec
	 * @param project the project to remove the builder from
	 * @param builderId the builder id
	 */
	public static void removeBuilder(IProject project, 
	        String builderId) throws CoreException {
		IProjectDescription description = project.getDescription();
		ICommand[] commands = description.getBuildSpec();
		// Only the first command with this id is removed, and nothing is saved when none matches.
		// Example: [A,B,C] without B copies A, then C, giving [A,C].
		for (int i = 0; i < commands.length; i++) {
			if (commands[i].getBuilderName().equals(builderId)) {
				ICommand[] newCommands = new ICommand[commands.length - 1];
				System.arraycopy(commands, 0, newCommands, 0, i);
				System.arraycopy(commands, i + 1, newCommands, i,
				        commands.length - i - 1);
				description.setBuildSpec(newCommands);
				project.setDescription(description, null);
				return;
			}
		}
    }

	/** Find the build command index into the build spec */
	private static int getCommandIndex(ICommand[] buildSpec, String builderId) {
		for (int i = 0; i < buildSpec.length; i++) {
			if (buildSpec[i].getBuilderName().equals(builderId)) {
				return i;
			}
		}
		return -1;
	}

	/** Set the builder command according 
	 * to the requested place into the build spec */
	private static void setCommand(IProjectDescription description, ICommand newCommand,
			String builderId, boolean beforeOther) throws CoreException {
		ICommand[] oldBuildSpec = description.getBuildSpec();
		int oldCommandIndex = getCommandIndex(oldBuildSpec, builderId);

		ICommand[] newCommands;
		if (oldCommandIndex == -1) {
			// Add a build spec before or after other builders.
			int oldLength = oldBuildSpec.length;
			newCommands = new ICommand[oldLength + 1];
			if (beforeOther) {
				System.arraycopy(oldBuildSpec, 0, newCommands, 1, oldLength);
				newCommands[0] = newCommand;
			} else {
				System.arraycopy(oldBuildSpec, 0, newCommands, 0, oldLength);
				newCommands[oldLength] = newCommand;
			}
		} else {
			// Replace the existing builder.
			oldBuildSpec[oldCommandIndex] = newCommand;
			newCommands = oldBuildSpec;
		}
		// Commit the spec change into the project description
		description.setBuildSpec(newCommands);
	}

	/**
	 * Determine if a given  project has Java nature
	 * @param project	aProject
	 * @return boolean	<code> true </code> if project has Java nature, <code> false </code> otherwise
	 * @throws MyFlexException	if failed to check the project's natures
	 */
	public static boolean hasJavaNature(IProject project) throws MyFlexException {
        // This is the id of the JDT Java nature.
        return Natures.hasNature(project, "org.eclipse.jdt.core.javanature");
	}

	/**
     * Helper method to change a local project nature.
     * If a given project does not have given nature 
     * it is added to project, otherwise it is removed.
     * If project is null or is closed nothing happens.
     * @param project project to change nature of
     * @param natureId project nature identifier
	 * @throws MyFlexException if accessing of project's description failed
     */
    public static void toggleNature(IProject project, String natureId) throws MyFlexException {
        // Adds or removes depending on the current state, so two calls restore the original
        // natures.
        if (project == null || !project.isOpen())
            return;
        if (Natures.hasNature(project, natureId))
        	// If the project has particular nature then remove it
        	Natures.removeNature(project, natureId);
        else
        	// If the project hasn't particular nature then add it
            Natures.addNature(project, natureId);
    }

    /**
     * Helper method to add nature to a local project.
     * If project is null or is closed or already has a given nature nothing happens.
     * @param project project to add nature to
     * @param natureId project nature identifier to be added
	 * @throws MyFlexException if accessing of project's description failed
     */
    public static void addNature(IProject project, String natureId) throws MyFlexException {
        if (project == null || ! project.isOpen() || Natures.hasNature(project, natureId))
            return; // project is null, closed or already has given nature
        // Access to project description
        IProjectDescription description;
        try {
            description = project.getDescription();
        } catch (CoreException e) {
            throw new MyFlexException("com.zaldetia.myflex.core", MyFlex.CAPABILITY_COMMON, CoreCodes.CODE_ERROR_NATURES_ADD, MessageFormat.format(
                    "Error by accessing project description (addition of nature {0})", natureId), e);
        }
        // Prepare new list of project's natures
        String[] natures = description.getNatureIds();
        int oldLength  = natures.length;
        // The new nature is appended after the existing ones. Example: [a,b] becomes
        // [a,b,natureId].
        String[] newNatures = new String[oldLength + 1];
        System.arraycopy(natures, 0, newNatures, 0, oldLength);
        newNatures[oldLength] = natureId;
        // Update project description
        description.setNatureIds(newNatures);
        try {
        	// Save the changes of description by project
            project.setDescription(description, null);
        } catch (CoreException e) {
            throw new MyFlexException("com.zaldetia.myflex.core", MyFlex.CAPABILITY_COMMON, CoreCodes.CODE_ERROR_NATURES_ADD, MessageFormat.format(
                    "Error by accessing project description (addition of nature {0})", natureId), e);
        }
    }
    
    /**
     * Helper method to remove nature from the local project.
     * If project is null or is closed or doesn't have a given nature nothing happens.
     * @param project project to remove nature from
     * @param natureId project nature identifier to be removed
	 * @throws MyFlexException if accessing of project's description failed
     */
    public static void removeNature(IProject project, String natureId) throws MyFlexException {
        if (project == null || ! project.isOpen() || ! Natures.hasNature(project, natureId))
            return; // project is null, closed or doesn't have given nature
        // Access to project description
        IProjectDescription description;
        try {
            description = project.getDescription();
        } catch (CoreException e1) {
            throw new MyFlexException("com.zaldetia.myflex.core", MyFlex.CAPABILITY_COMMON, CoreCodes.CODE_ERROR_NATURES_REMOVE, MessageFormat.format(
                    "Error by accessing project description (removal of nature {0})", natureId), e1);
        }
        // Prepare new list of project's natures
        String[] natures = description.getNatureIds();
        int natureIndex = Natures.searchString(natures, natureId);
        // hasNature said the nature is present, so it must be listed in the description. Otherwise
        // this throws AssertionFailedException.
        Assert.isTrue(natureIndex >= 0, "Presence of nature was expected");
        int newLength = natures.length - 1;
        String[] newNatures = new String[newLength];
        System.arraycopy(natures, 0, newNatures, 0, natureIndex);
        // Example: [a,b,c] with index 1 and newLength 2 copies a, then 2-1=1 element from index 2,
        // giving [a,c].
        System.arraycopy(natures, natureIndex + 1, newNatures, natureIndex, newLength - natureIndex);
        // Update project description
        description.setNatureIds(newNatures);
        try {
        	// Save the changes of description by project
            project.setDescription(description, null);
        } catch (CoreException e) {
            throw new MyFlexException("com.zaldetia.myflex.core", MyFlex.CAPABILITY_COMMON, CoreCodes.CODE_ERROR_NATURES_REMOVE, MessageFormat.format(
                    "Error by accessing project description (removal of nature {0})", natureId), e);
        }
    }

    /**
     * Helper method to check, whether the local project has a nature with given id.
     * @param project project to check nature presence of
     * @param natureId project nature identifier to check
     * @return <code>true</code> if project has a given nature already
	 * @throws MyFlexException if checking of project's nature failed
     */
    public static boolean hasNature(IProject project, String natureId) throws MyFlexException {
        try {
            return project.hasNature(natureId);
        } catch (CoreException e1) {
            throw new MyFlexException("com.zaldetia.myflex.core", MyFlex.CAPABILITY_COMMON, CoreCodes.CODE_ERROR_NATURES_CHECK, MessageFormat.format(
                    "Error by accessing project description (checking presence of nature {0})", natureId), e1);
        }
    }
	
	/**
	 * Returns index of a given search string in subject string array.
	 * @param strings subject string array
	 * @param key search string
	 * @return index of a given search string in subject string array, -1 if absent.
	 */
	public static int searchString(String[] strings, String key) {
		for (int i = 0; i < strings.length; i++) {
			if (key.equals(strings[i])) // Found
				return i;
		}
		return -1; // Not found
	}
}
