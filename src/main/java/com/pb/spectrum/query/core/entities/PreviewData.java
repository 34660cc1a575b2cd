/*
 * Holds preview columns and rows. The column list is set as a whole, rows are appended in call
 * order, and getRecords returns the live list rather than a copy.
 */
package com.pb.spectrum.query.core.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * The columns and the first rows of a query's data.
 */
public class PreviewData
{
    /**
     * Null until setColumns is called.
     */
    private List<String> columns;
    private final List<PreviewRecord> records = new ArrayList<>();

    public List<String> getColumns()
    {
        return columns;
    }

    public void setColumns(List<String> columns)
    {
        this.columns = columns;
    }

    public void addRecord(PreviewRecord record)
    {
        records.add(record);
    }

    public List<PreviewRecord> getRecords()
    {
        return records;
    }
}
