package com.pb.spectrum.query.vqb.entities;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The visual query builder's saved state, kept as the client sends it.
 */
public class VQBConfig
{
    private final Map<String, Object> properties = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getProperties()
    {
        return properties;
    }

    @JsonAnySetter
    public void setProperty(String name, Object value)
    {
        properties.put(name, value);
    }
}
