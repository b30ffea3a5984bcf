/*
 * Plain data holder; the name constructor leaves id and userId null.
 */
package model;

public class Drug {
    public Drug() {

    }

    public Drug(String name)
    {
        this.name = name;
    }

    public String id;
    public String userId;
    public String name;
}
