package com.pb.spectrum.query.vqb;

import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;
import com.pb.spectrum.query.vqb.entities.VQBJdbcField;

import java.util.List;

@RemoteManager(beanName = "visualQueryBuilderManager", nodeType = NodeFilter.Configuration, destinationType = MessageType.PointToPoint, async = false)
public interface VisualQueryBuilderManager
{
    /**
     * Generates the schema of the given SQL's result on the given connection.
     * 
     * @param sql
     * @param connectionName
     * @return a field for each column of the result, in order.
     * @throws VisualQueryBuilderConfigurationException
     */
    List<VQBJdbcField> generateSchema(String sql, String connectionName)
        throws VisualQueryBuilderConfigurationException;
}
