package com.pb.spectrum.query.core.common;

/**
 * Identifier for various errors, each associated with the HTTP status code typically used for that error in a web
 * application environment.
 */
public enum ErrorCode {
    /**
     * Indicates that user authentication has failed.
     */
    UNAUTHORIZED(401),

    /**
     * Indicates that an attempt was made to create or update an entity after such an entity with the same name already exists.
     */
    DUPLICATE(409),

    /**
     * Indicates that an attempt to update an entity has failed due to version mismatch.
     */
    CONFLICT(409),

    /**
     * Indicates that attempt was made to modify an entity under construction.
     */
    IN_PROGRESS(409),

    /**
     * Indicates that the attempt to delete an entity failed due to the fact it's currently in use.
     */
    IN_USE(412),

    /**
     * Indicates that attempt was made to modify a read-only entity
     */
    IS_READONLY(403),

    /**
     * Indicates that the user has been authenticated, but is not allowed to access the requested resource.
     */
    FORBIDDEN(403),

    /**
     * Indicated that the requested entity was not found.
     */
    NOT_FOUND(404),

    /**
     * Indicates that a job template is missing in the server.
     */
    NO_TEMPLATE(404),

    /**
     * Default error code that is attached to any unexpected exceptions.
     */
    INTERNAL_SERVER_ERROR(500),

    /**
     * Error used to indicate that a method was called that is not yet implemented.
     */
    NOT_IMPLEMENTED(501);


    /**
     * HTTP status sent for this error. Several constants share 409 or 403, so the status alone
     * does not tell the caller which error occurred.
     */
    private final int httpErrorCode;

    /**
     * Each constant fixes its status at declaration and it never changes afterwards.
     */
    ErrorCode(int httpErrorCode) {
        this.httpErrorCode = httpErrorCode;
    }

    /**
     * Gets the HTTP status code associated with this error. Useful for setting the HTTP status code when returning a
     * response to a client after a method has completed.
     *
     * @return an integer status code.
     */
    public int getHttpErrorCode() {
        // For example, both DUPLICATE and CONFLICT return 409, and FORBIDDEN and IS_READONLY both
        // return 403.
        return httpErrorCode;
    }

}
