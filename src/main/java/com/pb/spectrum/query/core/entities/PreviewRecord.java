package com.pb.spectrum.query.core.entities;

import java.util.ArrayList;
import java.util.List;

/**
 * One row of a query's preview data.
 */
public class PreviewRecord
{
    private final List<String> data = new ArrayList<>();

    public void addData(String value)
    {
        data.add(value);
    }

    public List<String> getData()
    {
        return data;
    }
}
