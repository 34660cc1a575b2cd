package com.pb.spectrum.api.security;

/**
 * Stand-in for the Spectrum server's security permissions.
 */
public enum ProductSecurityPermission
{
    CREATE, DELETE, READ, WRITE, EXECUTE
}
