/*
 * An immutable holder of a job's id, name and state.
 */
package com.pb.spectrum.api.product.job;

/**
 * Stand-in for the Spectrum server's job execution status.
 */
public class ProductJobExecutionStatus
{
    private final String id;
    private final String jobName;
    private final String state;

    public ProductJobExecutionStatus(String id, String jobName, String state)
    {
        this.id = id;
        this.jobName = jobName;
        this.state = state;
    }

    public String getId()
    {
        return id;
    }

    public String getJobName()
    {
        return jobName;
    }

    public String getState()
    {
        return state;
    }
}
