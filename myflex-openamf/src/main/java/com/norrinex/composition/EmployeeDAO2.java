/*
 * Wraps EmployeeDAO by logging each call and then delegating to a new EmployeeDAO created on every
 * call, so no state is kept between calls.
 */
package com.norrinex.composition;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openamf.io.AMFSerializer;

public class EmployeeDAO2 {

    /**
     * Logs under the AMFSerializer category, so these debug lines are switched on and filtered by
     * that logger's settings.
     */
    private static final Log log = LogFactory.getLog(AMFSerializer.class);

    
    //----------------------------------------------------------------------
    public final List getEmployees() {
        log.debug("getEmployees()");
        EmployeeDAO d = new EmployeeDAO();
        return d.getEmployees();
    }

    
    //----------------------------------------------------------------------
    public final List getEmployees_sync(List items) {
        log.debug("getEmployees_sync(items=" + items + ")");
        // Null items skip the size and first-element logging, and an empty list logs only its
        // size.
        if (items != null) {
            log.debug("items.size()=" + items.size());
            if (items.size() > 0) {
                log.debug("item[0]=" + items.get(0));
            }
        }
        EmployeeDAO d = new EmployeeDAO();
        return d.getEmployees_sync(items);
    }

}
