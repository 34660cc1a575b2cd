/*
 * Exposes QueryConfigurationManager as JSON REST endpoints under /query, each delegating a single
 * call to the manager. When the manager throws QueryCoreException, the endpoint throws
 * WebApplicationException built by createResponse. That response carries the error code's HTTP
 * status and the message as plain text. getOperators catches every exception and always reports
 * CONFLICT's status. The export endpoints return job execution status objects rather than data.
 */
package com.pb.spectrum.query.core.ws;

import com.g1.dcg.manager.Manager;
import com.pb.spectrum.api.product.job.ProductJobExecutionStatus;
import com.pb.spectrum.query.core.common.ErrorCode;
import com.pb.spectrum.query.core.common.QueryCoreException;
import com.pb.spectrum.query.core.config.QueryConfigurationManager;
import com.pb.spectrum.query.core.entities.PreviewData;
import com.pb.spectrum.query.core.entities.QueryConfiguration;
import com.pb.spectrum.query.vqb.entities.Operator;

import java.util.List;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * JAX-RS rest service for the {@link QueryConfigurationManager}
 */
@Manager
@Path("/query")
@Produces(MediaType.APPLICATION_JSON)
public class QueryConfigurationJAXRSService {

    /**
     * The manager every endpoint delegates to; it is set through setQueryConfigurationManager.
     */
    private QueryConfigurationManager queryConfigurationManager;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<QueryConfiguration> listQueries(String sqlQuery, @PathParam("connectionName") String connectionName) {
        try {
            // GET /query returns every stored query configuration.
            return queryConfigurationManager.listQueries();
        } catch (QueryCoreException e) {
            throw new WebApplicationException(createResponse(e.getErrorCode().getHttpErrorCode(), e.getMessage()));
        }
    }

    @Path("/{queryName}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public QueryConfiguration getQuery(@PathParam("queryName") String queryName) {
        try {
            // GET /query/{queryName} returns one configuration; a lookup failure maps to the HTTP
            // status of the manager's error code.
            return queryConfigurationManager.getQuery(queryName);
        } catch (QueryCoreException e) {
            throw new WebApplicationException(createResponse(e.getErrorCode().getHttpErrorCode(), e.getMessage()));
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response createQuery(QueryConfiguration queryConfiguration) {
        try {
            // POST /query stores the configuration from the JSON body and answers with an empty
            // 200 response on success.
            queryConfigurationManager.createQuery(queryConfiguration);
            return Response.ok().build();
        } catch (QueryCoreException e) {
            throw new WebApplicationException(createResponse(e.getErrorCode().getHttpErrorCode(), e.getMessage()));
        }
    }

    @PUT
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response updateQuery(QueryConfiguration queryConfiguration) {
        try {
            // PUT /query takes the configuration to update from the JSON body, with no name in the
            // path.
            queryConfigurationManager.updateQuery(queryConfiguration);
            return Response.ok().build();
        } catch (QueryCoreException e) {
            throw new WebApplicationException(createResponse(e.getErrorCode().getHttpErrorCode(), e.getMessage()));
        }
    }

    @DELETE
    @Path("/{queryName}")
    public Response deleteQuery(@PathParam("queryName") String queryName) {
        try {
            // DELETE /query/{queryName} removes the named configuration and answers with an empty
            // 200 response.
            queryConfigurationManager.deleteQuery(queryName);
            return Response.ok().build();
        } catch (QueryCoreException e) {
            throw new WebApplicationException(createResponse(e.getErrorCode().getHttpErrorCode(), e.getMessage()));
        }
    }

    @POST
    @Path("/preview")
    public PreviewData previewQuery(QueryConfiguration queryConfiguration) {
        try {
            // POST /query/preview takes the configuration from the body and returns the preview
            // columns and rows.
            return queryConfigurationManager.previewQuery(queryConfiguration);
        } catch (QueryCoreException e) {
            throw new WebApplicationException(createResponse(e.getErrorCode().getHttpErrorCode(), e.getMessage()));
        }
    }

    @Path("/operators")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<Operator> getOperators() {
        try {
            // Any exception, not only QueryCoreException, is reported with CONFLICT's HTTP status
            // and its message.
            return queryConfigurationManager.getOperators();
        } catch (Exception e) {
            throw new WebApplicationException(createResponse(ErrorCode.CONFLICT.getHttpErrorCode(), e.getMessage()));
        }
    }

    @Path("/export")
    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public ProductJobExecutionStatus exportQueryData(QueryConfiguration queryConfiguration) {
        try {
            // POST /query/export starts an export for the posted configuration and returns the
            // state of the started job.
            return queryConfigurationManager.exportQueryData(queryConfiguration);
        } catch (QueryCoreException e) {
            throw new WebApplicationException(createResponse(e.getErrorCode().getHttpErrorCode(), e.getMessage()));

        }
    }
    
    @Path("/export/status/{queryName}")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ProductJobExecutionStatus getExportStatus(@PathParam("queryName") String queryName) {
        try {
            // GET /query/export/status/{queryName}; if the manager returns null, JAX-RS sends a
            // 204 response with no body.
            return queryConfigurationManager.getExportStatus(queryName);
        } catch (QueryCoreException e) {
            throw new WebApplicationException(createResponse(e.getErrorCode().getHttpErrorCode(), e.getMessage()));

        }
    }
    @Path("/tags")
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Set<String> getTags() {
        try {
            // GET /query/tags returns the set of tags known to the manager.
            return queryConfigurationManager.getTags();
        } catch (QueryCoreException e) {
            throw new WebApplicationException(createResponse(e.getErrorCode().getHttpErrorCode(), e.getMessage()));
        }
    }
    private Response createResponse(int errorCode, String errorMessage) {
        // Error bodies are sent as text/plain, so callers get the bare message instead of JSON.
        return Response.status(errorCode).entity(errorMessage).type(MediaType.TEXT_PLAIN).build();
    }

    /**
     * Injects the manager; it must be set before any endpoint is called.
     */
    public void setQueryConfigurationManager(QueryConfigurationManager queryConfigurationManager) {
        this.queryConfigurationManager = queryConfigurationManager;
    }

   

}
