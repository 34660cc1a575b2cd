/*
 * JAXB maps these private fields directly; they have setters only.
 */
package com.pb.spectrum.iosdk.datasource.stream.override;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * Stand-in for the Spectrum I/O SDK's field of a file schema.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class OverrideFileSchemaField
{
    private String name;
    private String type;
    private int position;

    public void setName(String name)
    {
        this.name = name;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public void setPosition(int position)
    {
        this.position = position;
    }
}
