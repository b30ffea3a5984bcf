package com.solreren.medical;

/**
 * A mutable pair of a name and its count, with public fields.
 */
public class NamedCount {public String name;
    public int r;
    public NamedCount(String name, int count) {
        this.name=name;
        this.r=count;
    }
}
