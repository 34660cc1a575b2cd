/*
 * Plain holder for one saved query's definition, builder state, result schema, audit data and
 * export settings, with no logic of its own. Every setter stores the reference it is given and
 * every getter returns it, so lists and nested objects are shared with callers rather than copied.
 * Only tags starts non-null, as an empty list; every other field is null until set.
 */
package com.pb.spectrum.query.core.entities;

import com.pb.spectrum.iosdk.datasource.Field;
import com.pb.spectrum.query.vqb.entities.Query;
import com.pb.spectrum.query.vqb.entities.VQBConfig;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A saved query: its SQL with parameters on a named connection, its schema and its export file settings.
 */
public class QueryConfiguration
{
    private String id;
    private String name;
    private String connectionName;
    /**
     * Starts as an empty mutable list, so tags can be added without calling setTags; setTags may
     * still replace it with any list, null included.
     */
    private List<String> tags = new ArrayList<>();
    private Query query;
    /**
     * The builder state is held twice, as an object here and as a JSON string below; the two
     * setters are independent, so nothing in this class keeps them in step.
     */
    private VQBConfig vqbConfig;
    private String vqbConfigAsJSON;
    /**
     * Holds the I/O SDK Field type, not the VQBJdbcField objects that generateSchema returns.
     */
    private List<Field> schemaFields;
    private String lastModifiedBy;
    /**
     * Date is mutable and stored by reference, so changing the passed Date later also changes this
     * value.
     */
    private Date lastModifiedOn;
    private QueryExportFileConfig queryExportFileConfig;

    public String getId()
    {
        return id;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getConnectionName()
    {
        return connectionName;
    }

    public void setConnectionName(String connectionName)
    {
        this.connectionName = connectionName;
    }

    public List<String> getTags()
    {
        return tags;
    }

    public void setTags(List<String> tags)
    {
        this.tags = tags;
    }

    public Query getQuery()
    {
        return query;
    }

    public void setQuery(Query query)
    {
        this.query = query;
    }

    public VQBConfig getVqbConfig()
    {
        return vqbConfig;
    }

    public void setVqbConfig(VQBConfig vqbConfig)
    {
        this.vqbConfig = vqbConfig;
    }

    public String getVqbConfigAsJSON()
    {
        return vqbConfigAsJSON;
    }

    public void setVqbConfigAsJSON(String vqbConfigAsJSON)
    {
        this.vqbConfigAsJSON = vqbConfigAsJSON;
    }

    public List<Field> getSchemaFields()
    {
        return schemaFields;
    }

    public void setSchemaFields(List<Field> schemaFields)
    {
        this.schemaFields = schemaFields;
    }

    public String getLastModifiedBy()
    {
        return lastModifiedBy;
    }

    public void setLastModifiedBy(String lastModifiedBy)
    {
        this.lastModifiedBy = lastModifiedBy;
    }

    public Date getLastModifiedOn()
    {
        return lastModifiedOn;
    }

    public void setLastModifiedOn(Date lastModifiedOn)
    {
        this.lastModifiedOn = lastModifiedOn;
    }

    public QueryExportFileConfig getQueryExportFileConfig()
    {
        return queryExportFileConfig;
    }

    public void setQueryExportFileConfig(QueryExportFileConfig queryExportFileConfig)
    {
        this.queryExportFileConfig = queryExportFileConfig;
    }
}
