/*
 * Builds the deployment option editors: an automatic deployment switch, checkboxes for deploying
 * JOTM and JDBC jars, a server-specific switch and a server type choice. The two UseFieldEditor
 * instances are given dependent editors together with their parent composites, forming a two-level
 * chain: automatic deployment holds JOTM, JDBC and server-specific, and server-specific holds
 * server type.
 */
package com.zaldetia.myflex.cdb.ui.blocks;

import com.zaldetia.myflex.cdb.core.DeploymentOptionsData;
import com.zaldetia.myflex.cdb.core.ServerTypeEnum;
import com.zaldetia.myflex.common.ui.blocks.EnumerationFieldEditor;
import com.zaldetia.myflex.common.ui.blocks.FieldEditorsBlock;
import com.zaldetia.myflex.common.ui.blocks.Form;
import com.zaldetia.myflex.common.ui.preference.UseFieldEditor;

import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.swt.widgets.Composite;

/**
 * Fields:
 * - Deploy JOTM
 * - Deploy JDBC jars
 * - Server type
 *
 */
public class DeploymentOptionsBlock extends FieldEditorsBlock<DeploymentOptionsData>
{
	public DeploymentOptionsBlock(Form<DeploymentOptionsData> form)
	{
		super("Deployment Options", form);
	}

	public FieldEditor[] createFieldEditors()
	{
		final UseFieldEditor automaticDeploymentEditor = new UseFieldEditor("automaticDeployment", "Automatic Deployment", getParent());

		final Composite jotmParent = getParent();
		final BooleanFieldEditor jotmEditor = new BooleanFieldEditor("deployJotm", "Deploy JOTM Transaction Manager", jotmParent);
		
		final Composite jdbcParent = getParent();
		final BooleanFieldEditor jdbcEditor = new BooleanFieldEditor("deployJdbc", "Deploy JDBC jar files", jdbcParent);

		final Composite serverSpecificParent = getParent();
		final UseFieldEditor serverSpecificEditor = new UseFieldEditor("deployServerSpecific", "Deploy server specific artifacts", serverSpecificParent);

		final Composite serverTypeParent = getParent();
		final EnumerationFieldEditor serverTypeEditor = new EnumerationFieldEditor("serverType", "Server Type", 2, ServerTypeEnum.class, serverTypeParent);
		
		// Each dependent is registered with the same composite it was created on.
		automaticDeploymentEditor.addFieldEditor(jotmEditor, jotmParent);
		automaticDeploymentEditor.addFieldEditor(jdbcEditor, jdbcParent);
		automaticDeploymentEditor.addFieldEditor(serverSpecificEditor, serverSpecificParent);
		// Second level: server type hangs off server-specific, not directly off automatic
		// deployment.
		serverSpecificEditor.addFieldEditor(serverTypeEditor, serverTypeParent);
		
		// Dependents are also returned in this flat array, each listed after the editor it hangs
		// off.
		return new FieldEditor[] { automaticDeploymentEditor, jotmEditor, jdbcEditor, serverSpecificEditor, serverTypeEditor }; 
	}
}
