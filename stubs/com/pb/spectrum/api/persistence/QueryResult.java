package com.pb.spectrum.api.persistence;

import java.util.List;

/**
 * Stand-in for the Spectrum server's persistence query result.
 */
public interface QueryResult<T>
{
    List<T> asList();
}
