/*
 * Stand-in for the platform class kd.bos.orm.ORM. queryDataSet runs
 * "select <selectFields> from <entityName> where <filters AND-ed>" over JDBC: the entity name is
 * the table name and field names are column names, and every filter value is bound as a
 * parameter. The JDBC URL comes from the system property orm.url; by default it is an in-memory
 * H2 database that runs the schema botp.sql on each connection. The rows are read into memory
 * and the connection is closed before the data set is returned.
 */
package kd.bos.orm;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public class ORM {

    private static final String DEFAULT_URL =
        "jdbc:h2:mem:botp;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:botp.sql'";

    public static ORM create() {
        return new ORM();
    }

    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        StringBuilder sql = new StringBuilder("select ").append(selectFields).append(" from ").append(entityName);
        List<Object> params = new ArrayList<>();
        for (int i = 0; i < filters.length; i++) {
            sql.append(i == 0 ? " where " : " and ").append(filters[i].getProperty());
            if ("in".equals(filters[i].getCP())) {
                Object[] values = (Object[]) filters[i].getValue();
                sql.append(" in (");
                for (int j = 0; j < values.length; j++) {
                    sql.append(j == 0 ? "?" : ", ?");
                    params.add(values[j]);
                }
                sql.append(values.length == 0 ? "null)" : ")");
            } else {
                sql.append(' ').append(filters[i].getCP()).append(" ?");
                params.add(filters[i].getValue());
            }
        }
        String url = System.getProperty("orm.url", DEFAULT_URL);
        try (Connection connection = DriverManager.getConnection(url);
                PreparedStatement statement = connection.prepareStatement(sql.toString())) {
            for (int i = 0; i < params.size(); i++) {
                statement.setObject(i + 1, params.get(i));
            }
            List<Object[]> rows = new ArrayList<>();
            try (ResultSet resultSet = statement.executeQuery()) {
                int columnCount = resultSet.getMetaData().getColumnCount();
                while (resultSet.next()) {
                    Object[] row = new Object[columnCount];
                    for (int i = 0; i < columnCount; i++) {
                        row[i] = resultSet.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
            return new DataSet(rows);
        } catch (SQLException e) {
            throw new IllegalStateException(algoKey + ": " + e.getMessage(), e);
        }
    }
}
