/*
 * Runs query previews and data-export jobs on a runtime node. previewQuery opens a connection from
 * the data source factory, runs the resolved SQL capped at 50 rows, and copies every column as a
 * string into PreviewData. Both exportQueryData overloads go through startQueryExportJob. It
 * passes the connection name, SQL and JSON schema fields as dataflow options, the target file path
 * as the write stage's location, and a schema XML written by getExportFileSchema under tmpdir.
 * These are run against the job template loaded once in a static initializer. Only the
 * configuration-based export records its job id in jobIdMap, which getExportStatus reads by query
 * name.
 */
package com.pb.spectrum.query.core.runtime;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.g1.dcg.stage.DataSourceFactory;
import com.pb.spectrum.api.product.job.ProductJobExecutionStatus;
import com.pb.spectrum.api.product.job.ProductJobExecutor;
import com.pb.spectrum.api.product.job.ProductJobExecutorException;
import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.iosdk.datasource.stream.override.OverrideFileSchema;
import com.pb.spectrum.iosdk.datasource.stream.override.OverrideFileSchemaField;
import com.pb.spectrum.query.core.common.ErrorCode;
import com.pb.spectrum.query.core.common.QueryConstants;
import com.pb.spectrum.query.core.common.QueryCoreException;
import com.pb.spectrum.query.core.config.QueryConfigurationManager;
import com.pb.spectrum.query.core.entities.PreviewData;
import com.pb.spectrum.query.core.entities.PreviewRecord;
import com.pb.spectrum.query.core.entities.QueryConfiguration;
import com.pb.spectrum.query.core.entities.QueryExportFileConfig;
import com.pb.spectrum.query.vqb.VisualQueryBuilderConfigurationException;
import com.pb.spectrum.query.vqb.entities.Query;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation for the {@link QueryRuntimeManager}
 */
public class QueryRuntimeManagerImpl implements QueryRuntimeManager {
    private static final Logger log = LoggerFactory.getLogger(QueryRuntimeManagerImpl.class);

    private DataSourceFactory datasourceFactory;
    private ProductJobExecutor productJobExecutor;
    private QueryConfigurationManager queryConfigurationManager;
	/**
	 * Maps a query name to the job id of the latest export started through
	 * exportQueryData(QueryConfiguration); exporting the same name again replaces the entry.
	 */
	Map<String, String> jobIdMap = new HashMap<String, String>();
	/**
	 * Directory where generated export schema files are written; set only by initialize.
	 */
	private String tmpdir;
	/**
	 * Job template text shared by all instances and loaded once when the class loads; it stays
	 * null if reading throws IOException, because that error is only logged.
	 */
	private static String exportJobTemplateXMLString;
    public void initialize() 
    {
    	// Reads the server temp directory from the JVM system properties; getExportFileSchema
    	// builds its file paths from this value.
    	tmpdir = System.getProperties().getProperty(QueryConstants.SERVER_TEMP_DIR);
    } 
    
	static {
		// Runs once when the class is initialized, so the template is in place before any instance
		// starts a job.
		loadQueryDataExportJobTemplate();
    } 
	 
	private static void loadQueryDataExportJobTemplate()
	{
		// The template is looked up as a classpath resource through the current thread's context
		// class loader.
		try (InputStream inputStream = Thread.currentThread().getContextClassLoader().getResourceAsStream(QueryConstants.QUERY_DATA_EXPORT_JOB_TEMPLATE_NAME);) 
		{
			try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));) 
			{
				StringBuilder sb = new StringBuilder();
			    String line;
			    while ((line = br.readLine()) != null) 
			    {
			    	// Lines are appended with no separator, so line breaks are dropped: "<a>" and
			    	// "</a>" on two lines become "<a></a>".
			    	sb.append(line);
			    }
				    
				exportJobTemplateXMLString = sb.toString();
			} 
		}
		catch (IOException e) {
			log.error(e.getMessage());
		}
	}
	
    @Override
    public PreviewData previewQuery(QueryConfiguration queryConfiguration) throws SQLException {
        Connection connection = null;
        try {
            PreviewData previewData = new PreviewData();
            // Column names follow the order of the schema fields; the size of this list also sets
            // how many result columns are read per row.
            previewData.setColumns(queryConfiguration.getSchemaFields().stream().map(Field::getName).collect(Collectors.toList()));
            
            // A new data source is created from the configuration's connection name on each call,
            // and its connection is closed in the finally block, on success or on exception.
            connection = datasourceFactory.createDataSource(queryConfiguration.getConnectionName(), null).getConnection();
            PreparedStatement preparedStatement = connection.prepareStatement(queryConfiguration.getQuery().getResolvedSql());
            // Caps the preview at 50 rows, however many rows the SQL would return.
            preparedStatement.setMaxRows(50); //set max
            ResultSet resultSet = preparedStatement.executeQuery();

            while (resultSet.next()) {
                PreviewRecord previewRecord = new PreviewRecord();
                // JDBC columns are 1-based, so with 3 schema fields this reads columns 1, 2 and 3
                // of each row as strings.
                for (int i = 1; i <= previewData.getColumns().size(); i++) {
                    previewRecord.addData(resultSet.getString(i));
                }
                previewData.addRecord(previewRecord);
            }
            return previewData;
        } finally {
            if (connection != null) {
                connection.close();
            }
        }

    }
    @Override
  	public ProductJobExecutionStatus exportQueryData(QueryConfiguration queryConfiguration) throws QueryCoreException 
  	{
    	try 
    	{
	    	String jobId = startQueryExportJob(queryConfiguration);
			
	    	// Records the job id so that a later getExportStatus call for this query name can look
	    	// up the job.
	    	jobIdMap.put(queryConfiguration.getName(), jobId);
	    	// A failure while reading the state of the started job is turned into a CONFLICT
	    	// error, the same as a failure to start it.
	    	return productJobExecutor.getExecutionState(jobId);
    	}
		catch (ProductJobExecutorException e) {
			throw new QueryCoreException(ErrorCode.CONFLICT, e.getMessage());
		}
  	}

  	@Override
  	public ProductJobExecutionStatus exportQueryData(String queryName, Query query,QueryExportFileConfig queryExportFileConfig) throws QueryCoreException 
  	{
  		QueryConfiguration queryConfiguration;
  		try 
  		{
  			// Loads the stored configuration by name, then overrides its query and export file
  			// settings before starting the job; this job's id is not put in jobIdMap.
  			queryConfiguration = queryConfigurationManager.getQuery(queryName);
  			queryConfiguration.setQuery(query);
  			queryConfiguration.setQueryExportFileConfig(queryExportFileConfig);
	    	String jobId = startQueryExportJob(queryConfiguration);
			
	    	return productJobExecutor.getExecutionState(jobId);
  		}
  		catch (ProductJobExecutorException e) {
			throw new QueryCoreException(ErrorCode.CONFLICT, e.getMessage());
		}
  	}
  	
  	private String startQueryExportJob(QueryConfiguration queryConfiguration) throws QueryCoreException
  	{
		try 
		{
			Map<String,String> dataflowOptions = new HashMap<>();
			// The connection name, resolved SQL and Jackson-serialized schema fields travel to the
			// job as dataflow options.
			dataflowOptions.put(QueryConstants.DATAFLOW_OPTION_RFDB_CONNECTION, queryConfiguration.getConnectionName());
			dataflowOptions.put(QueryConstants.DATAFLOW_OPTION_RFDB_SQLSTATEMENT, queryConfiguration.getQuery().getResolvedSql());
			dataflowOptions.put(QueryConstants.DATAFLOW_OPTION_RFDB_SCHEMA_FIELDS, new ObjectMapper().writeValueAsString(queryConfiguration.getSchemaFields()));
			
			Map<String,String> locationMap = new HashMap<>();
			// The write-to-file stage gets the configured output path here and, in
			// locationSchemaMap, the generated schema file under the same stage key.
			locationMap.put(QueryConstants.WRITE_TO_FILE_STAGE_NAME, queryConfiguration.getQueryExportFileConfig().getFilePath());

			Map<String,String> locationSchemaMap = new HashMap<>();
			locationSchemaMap.put(QueryConstants.WRITE_TO_FILE_STAGE_NAME, getExportFileSchema(queryConfiguration));
			
			// Starts the export job from the shared template and returns the job id that the
			// callers use to query its state.
			return productJobExecutor.startJob(QueryConstants.QUERY_DATA_EXPORT_JOB_NAME, exportJobTemplateXMLString, dataflowOptions, locationMap, locationSchemaMap); 
		}
		catch (ProductJobExecutorException |  JsonProcessingException | VisualQueryBuilderConfigurationException  e) 
		{
			 // Logs only the exception class; its message is carried on in a QueryCoreException
			 // with CONFLICT.
			 log.error("ExceptionType: " + e.getClass().getName());			 
			throw new QueryCoreException(ErrorCode.CONFLICT, e.getMessage());
		}

	}

    @Override
    public ProductJobExecutionStatus getExportStatus(String queryName) throws QueryCoreException {
       try {
    	   // Returns null when no export has been recorded for this name through the
    	   // configuration-based export on this instance.
    	   if(jobIdMap.get(queryName) == null)
    	   {
    		   return null;
    	   }
    	   return productJobExecutor.getExecutionState(jobIdMap.get(queryName));
    	}
  		catch (ProductJobExecutorException e) {
  			throw new QueryCoreException(ErrorCode.CONFLICT, e.getMessage());
  		}
    }
    
    private String getExportFileSchema(QueryConfiguration queryConfiguration) throws  VisualQueryBuilderConfigurationException 
    {
	  	// The schema declares a header row, does not flag extra columns as malformed and does not
	  	// enforce the column count.
	  	OverrideFileSchema overrideFileSchema = new OverrideFileSchema();
	  	overrideFileSchema.setType(QueryConstants.FILE_SCHEMA_TYPE);
	  	overrideFileSchema.setHasHeader(true);
	  	overrideFileSchema.setMoreColumnsThanDefinedAsMalformed(false);
	  	overrideFileSchema.setEnforceColumnCount(false);
	  	
	  	// A blank or missing field separator leaves the schema's own setting; otherwise it is
	  	// lowercased, so "Comma" becomes "comma".
	  	if (StringUtils.isNotBlank(queryConfiguration.getQueryExportFileConfig().getFieldSeparator())) 
	    {
	  		overrideFileSchema.setFieldSeparator(queryConfiguration.getQueryExportFileConfig().getFieldSeparator().toLowerCase()); 	
	    }
		
	  	// Other record separators are only lowercased, so "UNIX" becomes "unix".
	  	if (StringUtils.isNotBlank(queryConfiguration.getQueryExportFileConfig().getRecordSeparator())) 
	    {
	  		// "Macintosh" maps to the schema's "mac" separator
	  		String recordSeparator = queryConfiguration.getQueryExportFileConfig().getRecordSeparator().equalsIgnoreCase("Macintosh") ? "mac" : queryConfiguration.getQueryExportFileConfig().getRecordSeparator().toLowerCase();
	  		overrideFileSchema.setLineSeparator(recordSeparator); 	
	    }

	  	List<OverrideFileSchemaField> fields = overrideFileSchema.getFields();
	  	// Positions start at 1 and follow the schema field order, so three fields get positions 1,
	  	// 2 and 3.
	  	int position = 1;
	  	
	  	for(Field schemaField: queryConfiguration.getSchemaFields()) 
	  	{
	  		OverrideFileSchemaField field = new OverrideFileSchemaField();
	  		field.setName(schemaField.getName());
	  		field.setType(schemaField.getType());
	  		field.setPosition(position++);
	  		
	  		fields.add(field);
	  	}
	  	 
	  	 File file = null;
		 
		try 
		{
			// The query name plus a random UUID gives each export its own schema file, even for
			// repeated exports of the same query.
			file = new File(tmpdir +"/QueryExportFileSchema_" + queryConfiguration.getName() + "_" + UUID.randomUUID().toString() + ".xml");
			// If createNewFile returns false because the file already exists, nothing is
			// marshalled, but the path is still returned below.
			boolean created = file.createNewFile();
			if(created) 
			{

				Marshaller jaxbMarshaller = JAXBContext.newInstance(OverrideFileSchema.class).createMarshaller();
	
		        jaxbMarshaller.marshal(overrideFileSchema, file);
			}
		}
		catch (JAXBException | IOException e) 
		{
			log.error(e.getMessage());
			// JAXB and I/O failures are rethrown as VisualQueryBuilderConfigurationException,
			// which startQueryExportJob turns into a CONFLICT QueryCoreException.
			throw new VisualQueryBuilderConfigurationException(e.getMessage());
		}
				
		// The location is returned as a "file:" URI-style string built from the absolute path of
		// the schema file.
		return "file:" + file.getAbsolutePath();
	}

    /**
     * Supplies the factory that previewQuery uses to open database connections.
     */
    public void setDatasourceFactory(DataSourceFactory datasourceFactory) {
        this.datasourceFactory = datasourceFactory;
    }

    /**
     * Supplies the executor that starts export jobs and reports their state.
     */
    public void setProductJobExecutor(ProductJobExecutor productJobExecutor) {
        this.productJobExecutor = productJobExecutor;
    }

	/**
	 * Supplies the store from which the name-based export overload loads saved configurations.
	 */
	public void setQueryConfigurationManager(QueryConfigurationManager queryConfigurationManager) {
		this.queryConfigurationManager = queryConfigurationManager;
	}
}
