/*
 * Plain data holder for one patient record with public fields. The full constructor copies its
 * twenty-eight arguments straight into fields and leaves id and userId null, while the no-argument
 * constructor leaves every field at its default.
 */
package model;

import java.util.ArrayList;

public class Patient {
    public Patient() {

    }

    /**
     * The parameter order differs from the field order: recallNotes comes before recallDate2, and
     * prescription and diagnosis come before comments. Callers must therefore pass arguments in
     * this signature's order. birthdate and registrationDate are the only long arguments, passed
     * seventh and twenty-first.
     */
    public Patient(String name, String phone1, String phone2, String email, String address, String city, long birthdate, String insuranceCompany, String insuranceNumber, String medicalAlerts, String gender, String status,
                   String occupation, String generalComments, String referred, String recallDate, String recallNotes, String recallDate2, String smsStatus,
                   String patientCode, long registrationDate, String postcode, String prescription, String diagnosis, String comments, String icd, ArrayList<Condition> conditions, ArrayList<String> drugs)
    {
        this.name = name;
        this.phone1 = phone1;
        this.phone2 = phone2;
        this.email = email;
        this.address = address;
        this.city = city;
        this.birthdate = birthdate;
        this.insuranceCompany = insuranceCompany;
        this.insuranceNumber = insuranceNumber;
        this.medicalAlerts = medicalAlerts;
        this.gender = gender;
        this.status = status;
        this.occupation = occupation;
        this.generalComments = generalComments;
        this.referred = referred;
        this.recallDate = recallDate;
        this.recallDate2 = recallDate2;
        this.recallNotes = recallNotes;
        this.smsStatus = smsStatus;
        this.patientCode = patientCode;
        this.registrationDate = registrationDate;
        this.postcode = postcode;
        this.comments = comments;
        this.prescription = prescription;
        this.diagnosis = diagnosis;
        this.icd = icd;
        // Both lists are stored by reference, not copied, so any changes the caller later makes to
        // them show up in this patient.
        this.conditions = conditions;
        this.drugs = drugs;
    }

    /**
     * The two date fields here are numeric longs, whereas recallDate and recallDate2 are kept as
     * Strings.
     */
    public long registrationDate;
    public long birthdate;

    public String id;
    public String userId;
    public String name;
    public String phone1;
    public String phone2;
    public String email;
    public String address;
    public String city;
    public String insuranceCompany;
    public String insuranceNumber;
    public String medicalAlerts;
    public String gender;
    public String status;
    public String occupation;
    public String generalComments;
    public String referred;
    public String recallDate;
    public String recallDate2;
    public String recallNotes;
    public String smsStatus;
    public String patientCode;
    public String postcode;
    public String comments;
    public String prescription;
    public String diagnosis;
    public String icd;
    public ArrayList<Condition> conditions;
    public ArrayList<String> drugs;
}
