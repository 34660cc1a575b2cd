package com.pb.spectrum.api.remoting;

/**
 * Stand-in for the Spectrum server's remoting message types.
 */
public enum MessageType
{
    PointToPoint
}
