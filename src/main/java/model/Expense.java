/*
 * Plain data holder whose amount is kept as a String; neither constructor sets userId.
 */
package model;

public class Expense {
    public Expense() {

    }

    /**
     * Arguments run month, year, amount, details, id, so month must come before year.
     */
    public Expense(int month, int year, String amount, String details, String id)
    {
        this.year = year;
        this.month = month;
        this.amount = amount;
        this.details = details;
        this.id = id;
    }

    public String userId;
    public int year;
    public int month;
    public String amount;
    public String details;
    public String id;
}
