/*
 * Plain data holder for one progress entry with public fields. Money amounts and healthplan
 * details are Strings, while date is a long and paymentMethod an int.
 */
package model;

public class Progress {
    /**
     * Only mMydataMark gets a value here, an empty string, so it is non-null on a default instance
     * while the other reference fields stay null.
     */
    public Progress() {
        mMydataMark = "";
    }

    /**
     * Sets every field except id and userId; markMydata, passed last, becomes mMydataMark.
     */
    public Progress(String patientid, String name, String cost, String expenses, String notes, long date, String paid, String healthplanDescription,
                    String healthplanCopay, String healthplanCompleted,
                    int paymentMethod, boolean receipt, String markMydata)
    {
        this.patientid = patientid;
        this.name = name;
        this.cost = cost;
        this.expenses = expenses;
        this.notes = notes;
        this.paid = paid;
        this.paymentMethod = paymentMethod;
        this.receipt = receipt;
        this.date = date;
        this.healthplanDescription = healthplanDescription;
        this.healthplanCopay = healthplanCopay;
        this.healthplanCompleted = healthplanCompleted;
        this.mMydataMark = markMydata;
    }

    public long date;
    public String id;
    public String userId;
    public String patientid;
    public String name;
    public String cost;
    public String expenses;
    public String notes;
    public String paid;
    public String healthplanDescription;
    public String healthplanCopay;
    public String healthplanCompleted;
    public int paymentMethod;
    public boolean receipt;
    public String mMydataMark;
}
