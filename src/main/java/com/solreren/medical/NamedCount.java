package com.solreren.medical;

/**
 * A mutable pair of a name and an index, with public fields.
 */
public class NamedCount {public String name;
    public int index;
    public NamedCount(String name, int index) {
        this.name=name;
        this.index=index;
    }
}
