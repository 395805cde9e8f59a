/*
 * Writes the employees of one department as XML for the query DAO interface. It borrows a
 * connection from the jdbc/test pool and runs the query with DEPT taken from the servlet
 * parameters. It then writes the XDataTable built from the result set.
 */
package dao;

import com.norrinex.xmlsp.IQueryDao;
import com.norrinex.xmlsp.SecondaryPooledConnection;
import com.norrinex.xmlsp.ServletParameters;
import com.norrinex.xmlsp.WebServiceBase;
import com.norrinex.xmlsp.XDataTable;

import java.io.Writer;
import java.sql.Connection;
import java.sql.PreparedStatement;

/** A query DAO of the web application: the employees of the department the context names. */
public class EmployeeDao extends WebServiceBase implements IQueryDao {
	public void getXml(Writer out, ServletParameters params) throws Exception {
		// The connection is handed back in finally, so it returns to the pool even when the query
		// or the write throws.
		Connection conn = SecondaryPooledConnection.getConnection("jdbc/test");
		try {
			PreparedStatement st = conn.prepareStatement("SELECT ID, NAME FROM EMPLOYEE WHERE DEPT = ? ORDER BY ID");
			st.setString(1, params.get("DEPT"));
			// The rows come ordered by ID and are wrapped under the table name EMPLOYEES.
			out.write(new XDataTable("EMPLOYEES", st.executeQuery()).getXml());
		} finally {
			SecondaryPooledConnection.releaseConnection(conn);
		}
	}
}
