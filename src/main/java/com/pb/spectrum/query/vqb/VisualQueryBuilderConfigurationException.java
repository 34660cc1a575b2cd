/*
 * Checked exception carrying only a message, thrown when schema generation fails.
 */
package com.pb.spectrum.query.vqb;

public class VisualQueryBuilderConfigurationException
    extends Exception
{
    public VisualQueryBuilderConfigurationException(String message)
    {
        super(message);
    }
}
