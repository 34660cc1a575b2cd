package com.pb.spectrum.api.persistence.query;

/**
 * Stand-in for the Spectrum server's persistence statement builder.
 */
public class StatementBuilder
{
    public Select select(Class<?> entityClass)
    {
        return new Select(entityClass);
    }
}
