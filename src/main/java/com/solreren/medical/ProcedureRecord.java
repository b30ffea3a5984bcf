/*
 * Plain data holder for one procedure entry with time, notes, amounts and cost.
 */
package com.solreren.medical;

public class ProcedureRecord
{
    public long timestamp;
    public String notes;
    public String name;
    public String unit;
    public int quantity;
    public int cost;
}
