/*
 * A mutable name and type pair, with constants for type names.
 */
package com.pb.spectrum.iosdk.datasource;

/**
 * Stand-in for the Spectrum I/O SDK's field: a named, typed column of a schema.
 */
public class Field
{
    public static final String TYPE_DATE = "date";
    public static final String TYPE_DATETIME = "datetime";
    public static final String TYPE_TIME = "time";

    private String name;
    private String type;

    public Field()
    {
    }

    public Field(String name, String type)
    {
        this.name = name;
        this.type = type;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }
}
