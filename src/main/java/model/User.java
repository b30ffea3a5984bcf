/*
 * Plain data holder for a user's profile with public fields. Both constructors leave id and
 * username null, and getId returns id as it stands.
 */
package model;

public class User {
    /**
     * Gives the twelve profile Strings an empty value so they are non-null on a default instance.
     */
    public User() {
        this.name = "";
        this.password = "";
        this.smsMessage = "";
        this.infoprint = "";
        this.specialty = "";
        this.degree = "";
        this.website = "";
        this.fb = "";
        this.linkdin = "";
        this.email = "";
        this.country = "";
        this.terms = "";
    }

    /**
     * The argument order differs from the field order, with terms fifth and country last, so
     * callers must follow this signature exactly.
     */
    public User(String name, String password, String smsMessage, String infoprint, String terms, String specialty, String email, String website, String degree, String linkdin, String fb, String country)
    {
        this.name = name;
        this.password = password;
        this.smsMessage = smsMessage;
        this.infoprint = infoprint;
        this.specialty = specialty;
        this.email = email;
        this.website = website;
        this.degree = degree;
        this.linkdin = linkdin;
        this.fb = fb;
        this.country = country;
        this.terms = terms;
    }

    public String getId() {
        return this.id;
    }

    public String id;
    public String username;
    public String name;
    public String password;
    public String smsMessage;
    public String infoprint;
    public String specialty;
    public String degree;
    public String website;
    public String fb;
    public String linkdin;
    public String email;
    public String country;
    public String terms;
}
