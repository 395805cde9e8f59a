/*
 * Builds the editors for a database connection form: a driver combo, pool name, URL, user and
 * password, plus a Test Connection button with a result label. The combo's choices come from
 * DatabaseDrivers, and the same pass fills the map that driver lookups read, so the labels must be
 * built before any lookup. When the driverId property changes, the URL editor is reset to that
 * driver's default URL. A connection test loads the driver class from the driver's JDBC jars in a
 * fresh class loader and connects with the form's current user and password.
 */
package com.zaldetia.myflex.cdb.ui.blocks;

import com.zaldetia.myflex.cdb.core.DatabaseConnectionData;
import com.zaldetia.myflex.cdb.core.DatabaseDriverData;
import com.zaldetia.myflex.cdb.core.DatabaseDrivers;
import com.zaldetia.myflex.cdb.resources.Resources;
import com.zaldetia.myflex.common.ui.blocks.FieldEditorsBlock;
import com.zaldetia.myflex.common.ui.blocks.Form;
import com.zaldetia.myflex.common.ui.blocks.Validators;
import com.zaldetia.myflex.util.Commons;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jface.preference.ComboFieldEditor;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

public class DatabaseConnectionBlock extends
		FieldEditorsBlock<DatabaseConnectionData> {
	/**
	 * Driver data keyed by driver id; empty until getDriverLabels runs, so getDriverData returns
	 * null before that.
	 */
	private final Map<String, DatabaseDriverData> drivers = new HashMap<String, DatabaseDriverData>();
	private final Form<DatabaseConnectionData> form;

	public DatabaseConnectionBlock(Form<DatabaseConnectionData> form) {
		super("Database Connection", form);
		// Registered at construction, so every validation of the form checks that the pool name is
		// present and is a relative path.
		form.addValidator(new Form.Validator<DatabaseConnectionData>() {
			public void validateForm(DatabaseConnectionData data,
					Form.ValidationResult result) {
				String dataSource = data.getDataSource();
				Validators.checkNotEmpty("Pool Name", dataSource);
				Validators.checkIsRelativePath("Pool Name", dataSource);
			}
		});

		// Kept for checkConnection, which reads the form's current data at the moment the button
		// is pressed.
		this.form = form;
	}

	public FieldEditor[] createFieldEditors() {
		// Must run before getDriverData on the next line, because it is what fills the drivers
		// map.
		String[][] driverLabels = getDriverLabels();
		DatabaseDriverData driverData = getDriverData(getForm().getData()
				.getDriverId());

		// A known driver id overwrites the data's url and driver class with that driver's defaults
		// before the editors are built; an unset or unknown id leaves both as they are.
		if (driverData != null) {
			getForm().getData().setUrl(driverData.getDefaultUrl());
			getForm().getData().setDriver(driverData.getDriver());
		}

		final ComboFieldEditor driverEditor = new ComboFieldEditor(
				"driverId", "Database Driver", driverLabels, getParent());
		final StringFieldEditor dataSourceEditor = new StringFieldEditor(
				"dataSource", "Pool Name", getParent());
		final StringFieldEditor urlEditor = new StringFieldEditor("url",
				"URL", getParent());
		StringFieldEditor userEditor = new StringFieldEditor("user",
				"User", getParent());
		StringFieldEditor passwordEditor = new StringFieldEditor(
				"password", "Password", getParent());

		Composite testConnectionButtonParent = getParent();
		// Two columns: the button on the left, the result label taking the remaining width.
		final GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 8;
		testConnectionButtonParent.setLayout(layout);
		final Button testConnectionButton = new Button(testConnectionButtonParent,
				SWT.PUSH);
		testConnectionButton.setText("Test Connection");
		testConnectionButton.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_CENTER));
		final org.eclipse.swt.widgets.Label testConnectionLabel = new Label(testConnectionButtonParent, SWT.WRAP);
		testConnectionLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// Starts with three empty lines so the label already has the height of a multi-line result
		// before any test runs.
		testConnectionLabel.setText("\n\n\n");
		testConnectionButton.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}

			public void widgetSelected(SelectionEvent e) {
				// The test runs on the UI thread; the parent is laid out again so the new text's
				// size takes effect.
				testConnectionLabel.setText(checkConnection());
				testConnectionLabel.getParent().layout();
			}
		});

		getForm().addChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				// Only driver changes react; the URL the user typed is replaced by the new
				// driver's default.
				if ("driverId".equals(evt.getPropertyName())) {
					if (evt.getNewValue() != evt.getOldValue()) {
						final String defaultUrl = getDriverData(
								getForm().getData().getDriverId())
								.getDefaultUrl();
						urlEditor.setStringValue(defaultUrl);
					}
				}
			}
		});

		return new FieldEditor[] { driverEditor, dataSourceEditor, urlEditor,
				userEditor, passwordEditor };
	}

	/**
	 * Returns a message instead of throwing for SQL failures. The driver returns null when it does
	 * not accept the URL, which yields the cannot-be-established text; both texts name the pool,
	 * not the URL. The connection, possibly null, is closed in every case.
	 */
	private String checkConnection() {
		DatabaseConnectionData connectionData = form.getData();
		Connection connection = null;
		try {
			Properties info = new Properties();
			info.put("user", connectionData.getUser());
			info.put("password", connectionData.getPassword());
			connection = getDriver(connectionData.getDriverId()).connect(
					connectionData.getUrl(), info);
			String message = (connection != null) ? "Connection to {0} was estabilished successfully"
					: "Connection to {0} cannot be estabilished";
			return MessageFormat.format(message, connectionData.getDataSource());
		} catch (SQLException e) {
			return MessageFormat.format("Error connecting to data base: {0}",
					e.getMessage());
		} finally {
			Commons.close(connection);
		}
	}

	/**
	 * Each call turns the driver's jar files into URLs, creates a new URLClassLoader over them,
	 * loads the class named by the driver's data and instantiates it with its no-argument
	 * constructor. Reflection failures become IllegalStateException, which checkConnection does
	 * not catch.
	 */
	private Driver getDriver(String driverId) {
		try {
			List<File> databaseJdbcJars = Resources
					.getDatabaseJdbcJars(driverId);
			int jarsCount = databaseJdbcJars.size();
			URL[] urls = new URL[jarsCount];
			for (int i = 0; i < jarsCount; i++) {
				urls[i] = databaseJdbcJars.get(i).toURI().toURL();
			}
			return(Driver) new URLClassLoader(urls).loadClass(
					DatabaseDrivers.findDriver(driverId).getDriver())
					.newInstance();
		} catch (InstantiationException e) {
			throw new IllegalStateException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	private DatabaseDriverData getDriverData(String driverId) {
		return drivers.get(driverId);
	}

	/**
	 * Each row is {name, id}, the label-then-value order ComboFieldEditor uses. With a duplicate
	 * id both rows appear in the combo, but the map keeps only the later driver.
	 */
	private String[][] getDriverLabels() {
		DatabaseDriverData[] drivers = DatabaseDrivers.getDrivers();
		String[][] driverLabels = new String[drivers.length][2];

		for (int i = 0; i < drivers.length; i++) {
			driverLabels[i][0] = drivers[i].getName();
			driverLabels[i][1] = drivers[i].getId();
			this.drivers.put(drivers[i].getId(), drivers[i]);
		}

		return driverLabels;
	}
}
