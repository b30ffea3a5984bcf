/*
 * Plain data holder; the two-argument constructor sets patientid and details but leaves id null.
 */
package model;

public class MissedAppointment {
    public MissedAppointment() {

    }

    public MissedAppointment(String patientid, String details)
    {
        this.patientid = patientid;
        this.details = details;
    }

    public String id;
    public String patientid;
    public String details;
}
