/*
 * Plain data holder whose copay is a String and whose type is a bare int; the three-argument
 * constructor leaves id and userId null.
 */
package model;

public class Healthplan {
    public Healthplan() {

    }

    public Healthplan(String name, String copay, int type)
    {
        this.name = name;
        this.copay = copay;
        this.type = type;
    }

    public String id;
    public String userId;
    public String name;
    public String copay;
    public int type;
}
