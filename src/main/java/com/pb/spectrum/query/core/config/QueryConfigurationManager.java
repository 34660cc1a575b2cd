package com.pb.spectrum.query.core.config;

import com.pb.spectrum.api.product.job.ProductJobExecutionStatus;
import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;
import com.pb.spectrum.query.core.common.QueryCoreException;
import com.pb.spectrum.query.core.entities.PreviewData;
import com.pb.spectrum.query.core.entities.QueryConfiguration;
import com.pb.spectrum.query.vqb.entities.Operator;
import com.pb.spectrum.query.vqb.entities.Query;

import java.util.List;
import java.util.Set;

/**
 * Exposed as the remote bean queryConfigurationManager on Configuration nodes. Calls are
 * point-to-point and synchronous (async = false).
 */
@RemoteManager(beanName = "queryConfigurationManager", nodeType = NodeFilter.Configuration, destinationType = MessageType.PointToPoint, async = false)
public interface QueryConfigurationManager
{
    /**
     * Fetch all existing queries.
     * 
     * @return a list of queries.
     * @throws QueryCoreException
     */
    List<QueryConfiguration> listQueries()
        throws QueryCoreException;

    /**
     * Fetches a specific query.
     * 
     * @param queryName
     * @return a QueryConfiguration object of the query.
     * @throws QueryCoreException
     */
    QueryConfiguration getQuery(String queryName)
        throws QueryCoreException;

    /**
     * Create a new query.
     * @param queryConfiguration
     * @throws QueryCoreException
     */
    void createQuery(QueryConfiguration queryConfiguration)
        throws QueryCoreException;
    
    /**
     * Replaces an existing query with the same name. Fails if no query with that name exists.
     */
    void updateQuery(QueryConfiguration queryConfiguration)
        throws QueryCoreException;

    /**
     * Delete the given query.
     * 
     * @param queryName
     * @throws QueryCoreException
     */
    void deleteQuery(String queryName)
        throws QueryCoreException;
    
    /**
     * Run the given query on its connection.
     * 
     * @param query
     * @throws QueryCoreException
     */
    PreviewData previewQuery(QueryConfiguration query)
        throws  QueryCoreException;

    /**
     * Get all defined operators.
     * 
     * @return List of {@link Operator}s.
     */
    List<Operator> getOperators();
    
    /**
     * Saves the supplied export file settings on the stored query, then starts the export job and
     * returns its status.
     */
    ProductJobExecutionStatus exportQueryData(QueryConfiguration query) 
        throws QueryCoreException;
    
    /**
     * Returns the union of tags across all queries, with duplicates collapsed.
     */
    Set<String> getTags()
        throws  QueryCoreException;
    
    /**
     * Returns the status of the export job for the named query.
     */
    ProductJobExecutionStatus getExportStatus(String queryName)
        throws QueryCoreException;
    
    /**
     * Returns the query SQL with every #{name} placeholder replaced by that parameter's runtime or
     * default values, quoted and formatted for its operator.
     */
    String getSqlWithParamsResolved (Query query)
        throws QueryCoreException;
}
