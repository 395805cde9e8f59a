/*
 * Builds DatabaseDriverData objects from the driver definition files located by Resources, reading
 * each one through a Form. Both lookups turn an IOException into a MyFlexRuntimeException whose
 * message names the file being read.
 */
package com.zaldetia.myflex.cdb.core;

import com.zaldetia.myflex.cdb.resources.Resources;
import com.zaldetia.myflex.common.ui.blocks.Form;
import com.zaldetia.myflex.core.MyFlex;
import com.zaldetia.myflex.core.MyFlexRuntimeException;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.List;

public final class DatabaseDrivers {

    private DatabaseDrivers() {
    }
        
    /**
     * Returns one entry per file, in list order; no files gives an empty array, and the first file
     * that fails to load aborts the whole call.
     */
    public static DatabaseDriverData[] getDrivers() {
        List<File> databaseDriverFiles = Resources.getDatabaseDriverFiles();
        DatabaseDriverData[] result = new DatabaseDriverData[databaseDriverFiles.size()];
        // Held outside the try so the error message can name the file that failed.
        File databaseDriverFile = null;
        for (int i = 0; i < result.length; i++) {
            try {
                databaseDriverFile = databaseDriverFiles.get(i); 
                result[i] = new Form<DatabaseDriverData>(DatabaseDriverData.class, databaseDriverFile).getData();
            } catch (IOException e) {
                throw new MyFlexRuntimeException("com.zaldetia.myflex.cdb.core", MyFlex.CAPABILITY_CDB, 4,
                        MessageFormat.format("I/O error while loading database driver definitions from file {0}.",
                        databaseDriverFile), e);
            }
        }
        return result;
    }
    
    /**
     * If getDatabaseDriverFile itself throws, databaseDriverFile is still null and the message
     * reads "file null."
     */
    public static DatabaseDriverData findDriver(String driverId) {
        File databaseDriverFile = null;
        try {
            databaseDriverFile = Resources.getDatabaseDriverFile(driverId);
            return new Form<DatabaseDriverData>(DatabaseDriverData.class, databaseDriverFile).getData();
        } catch (IOException e) {
            throw new MyFlexRuntimeException("com.zaldetia.myflex.cdb.core", MyFlex.CAPABILITY_CDB, 4,
                    MessageFormat.format("I/O error while loading database driver definitions from file {0}.",
                    databaseDriverFile), e);
        }
    }

}
