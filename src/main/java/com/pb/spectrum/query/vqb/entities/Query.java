/*
 * Plain holder pairing raw SQL and its parameter list with a resolved SQL string. Nothing in this
 * class performs the substitution, and setting sql or the parameters does not update resolvedSql.
 */
package com.pb.spectrum.query.vqb.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * SQL with #{name} parameter placeholders, and the SQL with their values resolved.
 */
public class Query
{
    private String sql;
    /**
     * Starts as an empty list, but setQueryParameters can replace it with null.
     */
    private List<QueryParameter> queryParameters = new ArrayList<>();
    private String resolvedSql;

    public String getSql()
    {
        return sql;
    }

    public void setSql(String sql)
    {
        this.sql = sql;
    }

    public List<QueryParameter> getQueryParameters()
    {
        return queryParameters;
    }

    public void setQueryParameters(List<QueryParameter> queryParameters)
    {
        this.queryParameters = queryParameters;
    }

    public String getResolvedSql()
    {
        return resolvedSql;
    }

    public void setResolvedSql(String resolvedSql)
    {
        this.resolvedSql = resolvedSql;
    }
}
