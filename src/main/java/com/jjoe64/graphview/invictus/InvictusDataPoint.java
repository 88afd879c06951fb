package com.jjoe64.graphview.invictus;

import com.jjoe64.graphview.series.DataPoint;

import java.util.Date;

/**
 * A graph point that also carries a DataPointType and a trigger-details flag. Whatever a
 * constructor does not set keeps its default, NONE and false.
 */
public class InvictusDataPoint extends DataPoint
{
    public enum DataPointType
    {
        MOST_OF_THE_TIME, I_DONT_USE_ANY, NOT_ALL_THE_TIME, NONE
    }

    private DataPointType dataPointType = DataPointType.NONE;
    private boolean hasTriggerDetails = false;

    /**
     * @param x      x-value
     * @param y      y-value
     * @param dpType This data points type see {@link DataPointType} for details.
     */
    public InvictusDataPoint(double x, double y, DataPointType dpType)
    {
        super(x, y);
        // Stored as given. A null type is not replaced by NONE.
        this.dataPointType = dpType;

    }

    /**
     * @param x  x-value
     * @param y  y-value
     * @param hasTriggerDetails Boolean indicating whether the data point has trigger details.
     */
    public InvictusDataPoint(double x, double y, boolean hasTriggerDetails)
    {
        super(x, y);
        this.hasTriggerDetails = hasTriggerDetails;
    }


    /**
     * Date-based point: the type stays NONE and the trigger flag stays false.
     */
    public InvictusDataPoint(Date x, double y)
    {
        super(x, y);
    }

    /**
     * Setter for dataPointType
     * @param dpType Type of this data point see {@link DataPointType}
     */
    public void setDataPointType(DataPointType dpType)
    {
        this.dataPointType = dpType;
    }

    /**
     * Getter for the data point type.
     * @return Data point type
     */
    public DataPointType getDataPointType()
    {
        return this.dataPointType;
    }

    public boolean hasTriggerDetails()
    {
        return this.hasTriggerDetails;
    }

    public void setHasTriggerDetails(boolean hasTriggerDetails)
    {
        this.hasTriggerDetails = hasTriggerDetails;
    }
}
