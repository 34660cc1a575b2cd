package com.pb.spectrum.query.core.runtime;

import com.pb.spectrum.api.product.job.ProductJobExecutionStatus;
import com.pb.spectrum.api.remoting.MessageType;
import com.pb.spectrum.api.remoting.NodeFilter;
import com.pb.spectrum.api.remoting.RemoteManager;
import com.pb.spectrum.query.core.common.QueryCoreException;
import com.pb.spectrum.query.core.entities.PreviewData;
import com.pb.spectrum.query.core.entities.QueryConfiguration;
import com.pb.spectrum.query.core.entities.QueryExportFileConfig;
import com.pb.spectrum.query.vqb.entities.Query;

import java.sql.SQLException;

/**
 * Remote manager for runtime query operations
 */
@RemoteManager(beanName = "queryRuntimeManager", nodeType = NodeFilter.Runtime, destinationType = MessageType.PointToPoint, async = false)
public interface QueryRuntimeManager {
	/**
	 * Retrieves the preview data for this configuration
	 *
	 * @param queryConfiguration
	 *            configuration for this query
	 * @return {@link PreviewData}
	 * @throws SQLException
	 */
	PreviewData previewQuery(QueryConfiguration queryConfiguration) throws SQLException;

	/**
	 * Performs a full export of this queries data
	 *
	 * @param queryConfiguration
	 *            configuration for this query
	 * @return {@link ProductJobExecutionStatus}
	 * @throws QueryCoreException
	 */
	ProductJobExecutionStatus exportQueryData(QueryConfiguration queryConfiguration) throws QueryCoreException;

	/**
	 * Get the job execution status from this queries name
	 * @param queryName
	 */
	ProductJobExecutionStatus getExportStatus(String queryName) throws QueryCoreException;
	
	/**
	 * Update query and perform a full export of this queries data
	 *
	 * @param queryName, query, queryExportFileConfig
	 * @return {@link ProductJobExecutionStatus}
	 * @throws QueryCoreException
	 */
	ProductJobExecutionStatus exportQueryData(String queryName, Query query, QueryExportFileConfig queryExportFileConfig) throws QueryCoreException;   

}
