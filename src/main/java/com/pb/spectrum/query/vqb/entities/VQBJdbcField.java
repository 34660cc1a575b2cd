package com.pb.spectrum.query.vqb.entities;

/**
 * A column of a query's result, typed with the name of its field type.
 */
public class VQBJdbcField
{
    private final String name;
    private final String type;

    public VQBJdbcField(String name, String type)
    {
        this.name = name;
        this.type = type;
    }

    public String getName()
    {
        return name;
    }

    public String getType()
    {
        return type;
    }
}
