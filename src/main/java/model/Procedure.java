/*
 * Plain data holder whose price and expenses are Strings; the three-argument constructor leaves id
 * and userId null.
 */
package model;

public class Procedure {
    public Procedure() {

    }

    public Procedure(String name, String price, String expenses)
    {
        this.name = name;
        this.price = price;
        this.expenses = expenses;
    }

    public String id;
    public String userId;
    public String name;
    public String price;
    public String expenses;
}
