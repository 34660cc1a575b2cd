/*
 * Plain holder for one parameter's settings, with no logic. Each setter stores the reference it is
 * given, and every field, both value lists included, is null until set.
 */
package com.pb.spectrum.query.vqb.entities;

import java.util.List;

/**
 * A parameter of a query: its type, its operator, and its default and runtime values.
 */
public class QueryParameter
{
    private String parameterName;
    private String type;
    /**
     * Holds an Operator whose id is meant to be an OperatorType name, but any id string can be
     * stored.
     */
    private Operator queryOperator;
    /**
     * Values are kept as strings whatever the declared type, so turning them into typed values is
     * left to callers.
     */
    private List<String> defaultValues;
    /**
     * Stored separately from the defaults; this class never falls back from one list to the other.
     */
    private List<String> runtimeValues;

    public String getParameterName()
    {
        return parameterName;
    }

    public void setParameterName(String parameterName)
    {
        this.parameterName = parameterName;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public Operator getQueryOperator()
    {
        return queryOperator;
    }

    public void setQueryOperator(Operator queryOperator)
    {
        this.queryOperator = queryOperator;
    }

    public List<String> getDefaultValues()
    {
        return defaultValues;
    }

    public void setDefaultValues(List<String> defaultValues)
    {
        this.defaultValues = defaultValues;
    }

    public List<String> getRuntimeValues()
    {
        return runtimeValues;
    }

    public void setRuntimeValues(List<String> runtimeValues)
    {
        this.runtimeValues = runtimeValues;
    }
}
