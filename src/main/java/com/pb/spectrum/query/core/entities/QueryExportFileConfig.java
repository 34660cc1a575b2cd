/*
 * Plain holder for the file a query's data is exported to and how it is delimited. All three
 * values are strings that start null and are stored as given, with no check for empty or missing
 * separators.
 */
package com.pb.spectrum.query.core.entities;

/**
 * File settings of a query's data export.
 */
public class QueryExportFileConfig
{
    private String filePath;
    /**
     * Kept as a String, so a separator may be longer than one character.
     */
    private String fieldSeparator;
    private String recordSeparator;

    public String getFilePath()
    {
        return filePath;
    }

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    public String getFieldSeparator()
    {
        return fieldSeparator;
    }

    public void setFieldSeparator(String fieldSeparator)
    {
        this.fieldSeparator = fieldSeparator;
    }

    public String getRecordSeparator()
    {
        return recordSeparator;
    }

    public void setRecordSeparator(String recordSeparator)
    {
        this.recordSeparator = recordSeparator;
    }
}
