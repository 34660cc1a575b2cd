package com.pb.spectrum.api.product.job;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the Spectrum server's job engine: records each started job under a new id as submitted. It runs no
 * dataflow: the job engine is the host's, and it is not rebuilt.
 */
public class ProductJobExecutor
{
    private final AtomicLong lastJobId = new AtomicLong();
    private final Map<String, ProductJobExecutionStatus> jobs = new ConcurrentHashMap<>();

    public String startJob(String jobName, String dataflowTemplate, Map<String, String> dataflowOptions,
        Map<String, String> locations, Map<String, String> locationSchemas)
        throws ProductJobExecutorException
    {
        String jobId = String.valueOf(lastJobId.incrementAndGet());
        jobs.put(jobId, new ProductJobExecutionStatus(jobId, jobName, "SUBMITTED"));
        return jobId;
    }

    public ProductJobExecutionStatus getExecutionState(String jobId)
        throws ProductJobExecutorException
    {
        ProductJobExecutionStatus status = jobs.get(jobId);
        if (status == null)
        {
            throw new ProductJobExecutorException("No job exists with id: " + jobId);
        }
        return status;
    }
}
