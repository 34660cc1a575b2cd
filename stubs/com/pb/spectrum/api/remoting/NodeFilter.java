package com.pb.spectrum.api.remoting;

/**
 * Stand-in for the Spectrum server's remoting node types.
 */
public enum NodeFilter
{
    Configuration, Runtime
}
