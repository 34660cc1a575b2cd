/*
 * JAXB maps the private fields directly rather than through the setters, and writes each list
 * entry as a field element; the scalar settings have setters only.
 */
package com.pb.spectrum.iosdk.datasource.stream.override;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Stand-in for the Spectrum I/O SDK's file schema, which overrides the settings of a file stage.
 */
@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
public class OverrideFileSchema
{
    private String type;
    private boolean hasHeader;
    private boolean moreColumnsThanDefinedAsMalformed;
    private boolean enforceColumnCount;
    private String fieldSeparator;
    private String lineSeparator;
    @XmlElement(name = "field")
    private List<OverrideFileSchemaField> fields = new ArrayList<>();

    public void setType(String type)
    {
        this.type = type;
    }

    public void setHasHeader(boolean hasHeader)
    {
        this.hasHeader = hasHeader;
    }

    public void setMoreColumnsThanDefinedAsMalformed(boolean moreColumnsThanDefinedAsMalformed)
    {
        this.moreColumnsThanDefinedAsMalformed = moreColumnsThanDefinedAsMalformed;
    }

    public void setEnforceColumnCount(boolean enforceColumnCount)
    {
        this.enforceColumnCount = enforceColumnCount;
    }

    public void setFieldSeparator(String fieldSeparator)
    {
        this.fieldSeparator = fieldSeparator;
    }

    public void setLineSeparator(String lineSeparator)
    {
        this.lineSeparator = lineSeparator;
    }

    public List<OverrideFileSchemaField> getFields()
    {
        return fields;
    }
}
