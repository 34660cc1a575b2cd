/*
 * Works out a query's result columns without executing the query. It opens a connection from the
 * named data source, prepares the SQL, reads the statement's result metadata, and turns each
 * column into a label and a field type name. The data source factory must be injected through its
 * setter before the first call. Any SQLException is rethrown as the checked configuration
 * exception, carrying only the original message.
 */
package com.pb.spectrum.query.vqb;

import com.g1.dcg.stage.DataSourceFactory;
import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.query.vqb.entities.VQBJdbcField;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class VisualQueryBuilderManagerImpl
    implements VisualQueryBuilderManager
{
    private DataSourceFactory dataSourceFactory;

    @Override
    public List<VQBJdbcField> generateSchema(String sql, String connectionName)
        throws VisualQueryBuilderConfigurationException
    {
        // Try-with-resources closes the statement and then the connection when the block exits,
        // whether by return or by exception.
        try (Connection connection = dataSourceFactory.createDataSource(connectionName, null).getConnection();
            PreparedStatement preparedStatement = connection.prepareStatement(sql))
        {
            // Metadata is read from the prepared statement, not from a result set, so no rows are
            // fetched.
            ResultSetMetaData metaData = preparedStatement.getMetaData();
            List<VQBJdbcField> fields = new ArrayList<>();
            // JDBC columns are numbered from 1, so the loop runs from 1 up to the count inclusive;
            // a statement with no result columns yields an empty list.
            for (int i = 1; i <= metaData.getColumnCount(); i++)
            {
                // The label is used rather than the name, so SELECT id AS customer_id yields a
                // field named customer_id.
                fields.add(new VQBJdbcField(metaData.getColumnLabel(i), getFieldType(metaData.getColumnType(i))));
            }
            return fields;
        }
        catch (SQLException ex)
        {
            throw new VisualQueryBuilderConfigurationException(ex.getMessage());
        }
    }

    /**
     * Maps a java.sql.Types code to a field type name. Date and time codes use the Field
     * constants, numeric and boolean codes map to fixed names, and every other code, such as
     * VARCHAR or BLOB, falls back to string.
     */
    private String getFieldType(int jdbcType)
    {
        switch (jdbcType)
        {
            case Types.DATE:
                return Field.TYPE_DATE;
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return Field.TYPE_DATETIME;
            case Types.TIME:
            case Types.TIME_WITH_TIMEZONE:
                return Field.TYPE_TIME;
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
                return "integer";
            case Types.BIGINT:
                return "long";
            case Types.REAL:
                return "float";
            // JDBC FLOAT is double precision, so it groups with DOUBLE, while REAL maps to float.
            case Types.FLOAT:
            case Types.DOUBLE:
                return "double";
            case Types.NUMERIC:
            case Types.DECIMAL:
                return "bigdecimal";
            case Types.BIT:
            case Types.BOOLEAN:
                return "boolean";
            default:
                return "string";
        }
    }

    /**
     * Must be called before generateSchema, since no constructor takes the factory.
     */
    public void setDataSourceFactory(DataSourceFactory dataSourceFactory)
    {
        this.dataSourceFactory = dataSourceFactory;
    }
}
