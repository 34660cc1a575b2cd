/*
 * Checked exception that carries an ErrorCode, so a caller can map a failure to that code's HTTP
 * status.
 */
package com.pb.spectrum.query.core.common;

public class QueryCoreException
    extends Exception
{
    private ErrorCode errorCode;

    public QueryCoreException(ErrorCode errorCode, String message)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public QueryCoreException(ErrorCode errorCode)
    {
        this.errorCode = errorCode;
    }

    public ErrorCode getErrorCode()
    {
        return errorCode;
    }
}
