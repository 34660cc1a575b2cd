package com.pb.spectrum.api.persistence;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Stand-in for the Spectrum server's persistence query: lists every stored entity of the selected class.
 */
public class Query<T>
{
    private final Collection<T> entities;

    Query(Collection<T> entities)
    {
        this.entities = entities;
    }

    public QueryResult<T> execute()
    {
        return () -> new ArrayList<>(entities);
    }
}
