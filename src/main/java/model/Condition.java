/*
 * Holds a condition's name, id and userId as public strings; the constructors set none, only the
 * name, or all three.
 */
package model;

public class Condition {
    public Condition() {

    }

    public Condition(String name) {
        this.name = name;
    }

    public Condition(String name, String id, String userId)
    {
        this.name = name;
        this.id = id;
        this.userId = userId;
    }

    public String id;
    public String userId;
    public String name;
}
