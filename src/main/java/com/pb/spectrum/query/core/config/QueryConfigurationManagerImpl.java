/*
 * Implements the storage, preview and export of query configurations using four injected
 * collaborators: an entity manager, a product security manager, a visual query builder manager and
 * a query runtime manager. Queries are stored under their upper-cased name, with the visual
 * builder config held as JSON and a schema that is worked out from the SQL. Create, update and
 * preview share one path. getSqlWithParamsResolved puts literal values in place of each "#{name}"
 * placeholder, and getSchemaFields then asks the builder manager which columns that SQL returns.
 * Spring Security annotations check permissions for each query under the query access-control
 * type.
 */
package com.pb.spectrum.query.core.config;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pb.spectrum.api.persistence.EntityManager;
import com.pb.spectrum.api.persistence.Query;
import com.pb.spectrum.api.persistence.query.Select;
import com.pb.spectrum.api.product.job.ProductJobExecutionStatus;
import com.pb.spectrum.api.security.ProductSecurityManager;
import com.pb.spectrum.api.security.ProductSecurityPermission;
import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.query.core.common.ErrorCode;
import com.pb.spectrum.query.core.common.QueryConstants;
import com.pb.spectrum.query.core.common.QueryCoreException;
import com.pb.spectrum.query.core.entities.PreviewData;
import com.pb.spectrum.query.core.entities.QueryConfiguration;
import com.pb.spectrum.query.core.runtime.QueryRuntimeManager;
import com.pb.spectrum.query.vqb.VisualQueryBuilderConfigurationException;
import com.pb.spectrum.query.vqb.VisualQueryBuilderManager;
import com.pb.spectrum.query.vqb.entities.Operator;
import com.pb.spectrum.query.vqb.entities.QueryParameter;
import com.pb.spectrum.query.vqb.entities.VQBConfig;
import com.pb.spectrum.query.vqb.entities.VQBJdbcField;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.access.prepost.PostFilter;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.transaction.annotation.Transactional;

public class QueryConfigurationManagerImpl
    implements QueryConfigurationManager
{
    private static final Logger log = LoggerFactory.getLogger(QueryConfigurationManagerImpl.class);
    private EntityManager entityManager;
    private ProductSecurityManager productSecurityManager;
    private QueryRuntimeManager queryRuntimeManager;
    private VisualQueryBuilderManager visualQueryBuilderManager;
    public Map<String, String> runningExports = new HashMap<String, String>();

    /**
     * Turns VQBConfig into the JSON text kept on the entity, and turns that text back into a
     * VQBConfig when a query is read.
     */
    private ObjectMapper objectMapper;

    public QueryConfigurationManagerImpl()
    {
        objectMapper = new ObjectMapper();
    }

    /**
     * Needs entityManager and productSecurityManager to be set first. It registers the entity and
     * the query access-control type with its five permissions. It also creates a controlled entity
     * for the internal export job, so that permissions can be checked against that job.
     */
    public void initialize()
    {
        entityManager.registerEntity(QueryConfiguration.class);
        productSecurityManager.registerControlledEntityType(QueryConstants.QUERY_CONFIGURATION_ACE_TYPE,
                new ProductSecurityPermission[] {
                ProductSecurityPermission.CREATE,
                ProductSecurityPermission.DELETE,
                ProductSecurityPermission.READ,
                ProductSecurityPermission.WRITE,
                ProductSecurityPermission.EXECUTE });
        productSecurityManager.createControlledEntity(QueryConstants.PLATFORM_ACE_TYPE,
                QueryConstants.QUERY_DATA_EXPORT_JOB_NAME);
    }

    @Override
    @PostFilter("hasPermission(filterObject.name, 'Metadata Insights.Query', 'READ')")
    public List<QueryConfiguration> listQueries()
        throws QueryCoreException
    {
        Select select = entityManager.createStatementBuilder().select(QueryConfiguration.class);
        Query<QueryConfiguration> q = entityManager.createQuery(select);
        return q.execute().asList();
    }

    @Override
    @PreAuthorize("hasPermission(#queryName, 'Metadata Insights.Query', 'READ')")
    public QueryConfiguration getQuery(String queryName)
        throws QueryCoreException
    {
        try
        {
            // Ids are upper-cased names, so "sales" and "Sales" both look up "SALES".
            QueryConfiguration queryConfiguration = entityManager.find(QueryConfiguration.class, queryName.toUpperCase());
            
            if (queryConfiguration != null)
            {
                // The stored entity holds the builder config only as JSON. This rebuilds the
                // object so callers get a filled-in VqbConfig.
                queryConfiguration.setVqbConfig(objectMapper.readValue(queryConfiguration.getVqbConfigAsJSON(), VQBConfig.class));
            } 
            else
            {
                throw new QueryCoreException(ErrorCode.NOT_FOUND,
                    String.format("No query exists with name: %s", queryName));
            }
            
            return queryConfiguration;
        }
        catch (QueryCoreException ex)
        {
            // Rethrown as is, so callers see NOT_FOUND rather than the generic CONFLICT below.
            throw ex;
        }
        catch (Exception ex)
        {
            // Any other failure, such as JSON that cannot be read, becomes CONFLICT with the
            // original message.
            throw new QueryCoreException(ErrorCode.CONFLICT, ex.getMessage());
        }
    }

    @Override
    @Transactional
    @PreAuthorize("hasPermission(#queryConfiguration.name, 'Metadata Insights.Query', 'CREATE')")
    public void createQuery(QueryConfiguration queryConfiguration)
        throws QueryCoreException
    {
        try
        {
            QueryConfiguration persistedQuery = entityManager.find(QueryConfiguration.class,
                queryConfiguration.getName().toUpperCase());
            // A duplicate is found by the upper-cased id, so names that differ only in case
            // collide.
            if (persistedQuery != null)
            {
                throw new QueryCoreException(ErrorCode.DUPLICATE,
                    String.format("Query already exists with name: %s", queryConfiguration.getName()));
            } 
            else
            {
                // The id is the upper-cased name. The access-control entity created below uses the
                // name as given.
                queryConfiguration.setId(queryConfiguration.getName().toUpperCase());
                queryConfiguration.setLastModifiedBy(productSecurityManager.getCurrentLoggedInUsername());
                queryConfiguration.setLastModifiedOn(new Date());
                queryConfiguration.setVqbConfigAsJSON(objectMapper.writeValueAsString(queryConfiguration
                        .getVqbConfig()));
                // The schema is worked out from the SQL with default or runtime values filled in.
                // This happens before persist, so a SQL or schema error stops the create and
                // nothing is stored.
                queryConfiguration.setSchemaFields(getSchemaFields(null, queryConfiguration));
                entityManager.persist(queryConfiguration);
                productSecurityManager.createControlledEntity(QueryConstants.QUERY_CONFIGURATION_ACE_TYPE,
                        queryConfiguration.getName());
            }
        } 
        catch (Exception ex)
        {
            throw new QueryCoreException(ErrorCode.CONFLICT, ex.getMessage());
        }
    }

    @Override
    @Transactional
    @PreAuthorize("hasPermission(#queryConfiguration.name, 'Metadata Insights.Query' , 'WRITE')")
    public void updateQuery(QueryConfiguration queryConfiguration)
        throws QueryCoreException
    {
        try
        {
            QueryConfiguration persistedQuery = entityManager.find(QueryConfiguration.class,
                queryConfiguration.getName().toUpperCase());
            // An update needs an existing record under the upper-cased name.
            if (persistedQuery == null)
            {
                throw new QueryCoreException(ErrorCode.NOT_FOUND,
                    String.format("No query exists with name: %s", queryConfiguration.getName()));
            } 
            else
            {
                // The same steps as create refresh the audit fields, the config JSON and the
                // schema. The id is not set here, so it is taken from what the caller passed.
                queryConfiguration.setLastModifiedBy(productSecurityManager.getCurrentLoggedInUsername());
                queryConfiguration.setLastModifiedOn(new Date());
                queryConfiguration.setVqbConfigAsJSON(objectMapper.writeValueAsString(queryConfiguration
                        .getVqbConfig()));
                queryConfiguration.setSchemaFields(getSchemaFields(null, queryConfiguration));
                entityManager.persist(queryConfiguration);
            }
        }
        catch (QueryCoreException ex)
        {
            throw ex;
        }
        catch (Exception ex)
        {
            throw new QueryCoreException(ErrorCode.CONFLICT, ex.getMessage());
        }
    }

    @Override
    @Transactional
    @PreAuthorize("hasPermission(#queryName, 'Metadata Insights.Query', 'DELETE')")
    public void deleteQuery(String queryName)
        throws QueryCoreException
    {
        // The record is removed by its upper-cased id, while its access-control entity is removed
        // by the name as given.
        QueryConfiguration persistedQuery = entityManager.find(QueryConfiguration.class,
            queryName.toUpperCase());
        if (persistedQuery == null)
        {
            throw new QueryCoreException(ErrorCode.NOT_FOUND, String.format("No query exists with name: %s", queryName));
        }
        else 
        {
            entityManager.remove(QueryConfiguration.class, queryName.toUpperCase());
            productSecurityManager.deleteControlledEntity(QueryConstants.QUERY_CONFIGURATION_ACE_TYPE, queryName);
        }
    }

    @Override
    @PreAuthorize("hasPermission(#queryConfiguration.name, 'Metadata Insights.Query', 'CREATE') || hasPermission(#queryConfiguration.name, 'Metadata Insights.Query', 'WRITE') || hasPermission(#queryConfiguration.name, 'Metadata Insights.Query', 'EXECUTE')")
    public PreviewData previewQuery(QueryConfiguration queryConfiguration)
        throws QueryCoreException
    {
        try
        {
            // The SQL is resolved once and used for both the schema lookup and the runtime
            // preview, so both see the same SQL.
            String resolvedSql = getSqlWithParamsResolved(queryConfiguration.getQuery());
            queryConfiguration.setSchemaFields(getSchemaFields(resolvedSql, queryConfiguration));
            queryConfiguration.getQuery().setResolvedSql(resolvedSql);
            return queryRuntimeManager.previewQuery(queryConfiguration);
        }
        catch (SQLException ex)
        {
             // Only SQLException is wrapped here. A QueryCoreException from resolving the SQL or
             // working out the schema passes through with its own code.
             throw new QueryCoreException(ErrorCode.CONFLICT, ex.getMessage());
        }
    }


    @Override
    public List<Operator> getOperators()
    {
        // Returns one Operator for each OperatorType, in the enum's declared order.
        return Arrays.asList(Operator.OperatorType.values())
            .stream()
            .map(Operator.OperatorType::getOperator)
            .collect(Collectors.toList());
    }

    @Override
    @Transactional
    @PreAuthorize("hasPermission(#queryConfiguration.name, 'Metadata Insights.Query', 'EXECUTE')")
    public ProductJobExecutionStatus exportQueryData(QueryConfiguration queryConfiguration)
        throws QueryCoreException
    {
        // Store the provided export file settings on the saved query and reuse its schema fields;
        // the SQL is resolved from the provided query's parameter values.
        QueryConfiguration existingQueryConfiguration = getQuery(queryConfiguration.getName());
        // Only the export file settings are copied onto the stored query before it is saved again.
        // getQuery also throws NOT_FOUND when no query has that name.
        existingQueryConfiguration.setQueryExportFileConfig(queryConfiguration.getQueryExportFileConfig());
        entityManager.persist(existingQueryConfiguration);
        // The export reuses the stored schema instead of generating a new one. Only the SQL is
        // resolved again, using the parameter values the caller sent.
        queryConfiguration.setSchemaFields(existingQueryConfiguration.getSchemaFields());
        queryConfiguration.getQuery().setResolvedSql(getSqlWithParamsResolved(queryConfiguration.getQuery()));

        return queryRuntimeManager.exportQueryData(queryConfiguration);
    }

    @Override
    @PreAuthorize("hasPermission(#queryName, 'Metadata Insights.Query', 'EXECUTE')")
    public ProductJobExecutionStatus getExportStatus(String queryName)
        throws QueryCoreException
    {
        // Passes the call to the runtime manager.
        return queryRuntimeManager.getExportStatus(queryName);
    }

    @Override
    public Set<String> getTags()
        throws QueryCoreException
    {
        // A set merges the tags of every query that listQueries returns, so a tag used by several
        // queries appears once.
        Set<String> tags = new HashSet<>();
        listQueries().forEach(query -> tags.addAll(query.getTags()));
        return tags;
    }

    /**
     * Resolves the SQL when it is not supplied and asks the builder manager to generate the schema
     * for the query's connection. Each returned column is then copied into a Field with the same
     * name and type.
     */
    private List<Field> getSchemaFields(String resolvedSql, QueryConfiguration queryConfiguration)
        throws QueryCoreException
    {
        try
        {
            // Preview passes already resolved SQL; otherwise resolve it here.
            if (resolvedSql == null)
            {
                resolvedSql = getSqlWithParamsResolved(queryConfiguration.getQuery());
            }

            List<VQBJdbcField> vqbJdbcFields = visualQueryBuilderManager.generateSchema(resolvedSql, queryConfiguration.getConnectionName());
            List<Field> schemaFields = new ArrayList<>();
            for (VQBJdbcField vqbField: vqbJdbcFields)
            {
                schemaFields.add(new Field(vqbField.getName(), vqbField.getType()));
            }

            return schemaFields;
        } catch (VisualQueryBuilderConfigurationException ex)
        {
            // A schema generation failure becomes CONFLICT with the builder manager's message.
            throw new QueryCoreException(ErrorCode.CONFLICT, ex.getMessage());
        }
    }

    /**
     * Builds the final SQL by replacing each parameter placeholder "#{name}" with a literal built
     * from the parameter's values, its type and its operator.
     */
    @Override
    public String getSqlWithParamsResolved(com.pb.spectrum.query.vqb.entities.Query query)
        throws QueryCoreException
    {
        String sql = query.getSql();
        for (QueryParameter queryParam : query.getQueryParameters())
        {
            List<String> paramValues = new ArrayList<String>();

            // Runtime values take precedence over default values.
            paramValues.addAll(queryParam.getRuntimeValues() != null && !queryParam.getRuntimeValues().isEmpty() 
                    ? queryParam.getRuntimeValues() : queryParam.getDefaultValues());

            // String, date, datetime and time parameters are quoted with single quotes. All other
            // types go in unquoted.
            String quote = queryParam.getType().equals("string") || 
                queryParam.getType().equals(Field.TYPE_DATE) || 
                queryParam.getType().equals(Field.TYPE_DATETIME) || 
                queryParam.getType().equals(Field.TYPE_TIME) ? "'" : "";

            // Escape embedded quotes so values cannot break out of the SQL literal;
            // unquoted values must be plain numbers or booleans.
            if (!quote.isEmpty())
            {
                // Null entries stay null. Every other value has each "'" doubled, so "O'Brien"
                // becomes "O''Brien".
                paramValues.replaceAll(value -> value == null ? null : value.replace("'", "''"));
            }
            else if (paramValues.stream().anyMatch(value -> value != null && !NumberUtils.isCreatable(value)
                && !value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")))
            {
                // For example, an integer parameter with the value "1;" fails here. Values such as
                // "10", "-2.5" and "TRUE" pass.
                throw new QueryCoreException(ErrorCode.CONFLICT,
                    String.format("Invalid %s value for parameter: %s", queryParam.getType(), queryParam.getParameterName()));
            }
                
            String paramValueString = "";

            // IN-style operators take the whole value list. The string values a and b give
            // "('a','b')", and the numbers 1 and 2 give "(1,2)".
            if(queryParam.getQueryOperator().getId().equals(Operator.OperatorType.EXISTSIN.toString()) 
                || queryParam.getQueryOperator().getId().equals(Operator.OperatorType.NOTIN.toString()))
            {
                String commaSeparatedValues = String.join(",", paramValues.stream()
                    .map(value -> (quote + value + quote))
                    .collect(Collectors.toList()));
                paramValueString = String.format("(%s)", commaSeparatedValues);
            }
            else
            {
                if(queryParam.getQueryOperator().getId().equals(Operator.OperatorType.BETWEEN.toString()))
                {
                    // Needs at least two values, or get(1) throws IndexOutOfBoundsException. The
                    // numbers 1 and 10 give "1 AND 10", and the dates 2020-01-01 and 2020-02-01
                    // give the two dates quoted and joined by AND.
                    paramValueString = String.format("%s%s%s AND %s%s%s", 
                        quote, paramValues.get(0), quote, quote, paramValues.get(1), quote);
                }
                else
                {
                    // Operators with an entry in CRITERIA_FORMATS use only the first value,
                    // wrapped in that operator's format. For example, CONTAINS with "abc" gives
                    // "'%abc%'". A parameter with no values makes get(0) throw
                    // IndexOutOfBoundsException.
                    if(QueryConstants.CRITERIA_FORMATS.containsKey(queryParam.getQueryOperator().getId()))
                    {
                        paramValueString = String.format(QueryConstants.CRITERIA_FORMATS.get(queryParam.getQueryOperator().getId()),
                        quote, paramValues.get(0), quote);
                    }
                    else
                    {
                        // All other operators use the first value quoted as is, so EQUALS on a
                        // string "x" gives "'x'".
                        paramValueString = String.format(QueryConstants.CRITERIA_FORMATS.get("Default"),
                        quote, paramValues.get(0), quote);
                    }
                }
            }

            // Every occurrence of the placeholder is replaced. A parameter whose placeholder is
            // missing leaves the SQL unchanged, so "WHERE n LIKE #{p}" becomes "WHERE n LIKE
            // '%abc%'".
            sql = sql.replace("#{" + queryParam.getParameterName() + "}", paramValueString);
        }
        
        // The logged SQL includes the substituted values.
        log.debug("Resolved Query --->  " + sql);

        return sql;
    }

    /**
     * The setters are called before initialize, which uses entityManager and
     * productSecurityManager.
     */
    public void setEntityManager(EntityManager entityManager)
    {
        this.entityManager = entityManager;
    }

    public void setProductSecurityManager(ProductSecurityManager productSecurityManager)
    {
        this.productSecurityManager = productSecurityManager;
    }

    public void setVisualQueryBuilderManager(VisualQueryBuilderManager visualQueryBuilderManager)
    {
        this.visualQueryBuilderManager = visualQueryBuilderManager;
    }

    public void setQueryRuntimeManager(QueryRuntimeManager queryRuntimeManager)
    {
        this.queryRuntimeManager = queryRuntimeManager;
    }
}
