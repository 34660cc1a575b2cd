package com.pb.spectrum.api.product.job;

/**
 * Stand-in for the Spectrum server's job engine error.
 */
public class ProductJobExecutorException
    extends Exception
{
    public ProductJobExecutorException(String message)
    {
        super(message);
    }
}
