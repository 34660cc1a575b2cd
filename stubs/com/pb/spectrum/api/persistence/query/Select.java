package com.pb.spectrum.api.persistence.query;

/**
 * Stand-in for the Spectrum server's select statement: selects every entity of a class.
 */
public class Select
{
    private final Class<?> entityClass;

    Select(Class<?> entityClass)
    {
        this.entityClass = entityClass;
    }

    public Class<?> getEntityClass()
    {
        return entityClass;
    }
}
