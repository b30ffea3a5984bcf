/*
 * Mutable holder pairing an int number with a String label.
 */
package com.solreren.medical;

public class IntStringPair {
    public int number;
    public String label;

    public IntStringPair(int i, String s) {
        number = i;
        label = s;
    }
}
