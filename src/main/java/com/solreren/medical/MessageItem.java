/*
 * Holds one message's nine text fields and lets Android pass it between components as a
 * Parcelable. writeToParcel packs the fields into a single string array in a fixed order, and the
 * Parcel constructor, reached through CREATOR, unpacks them by the same indexes, so both sides
 * must change together.
 */
package com.solreren.medical;

import android.os.Parcel;
import android.os.Parcelable;

public class MessageItem implements Parcelable {
    /**
     * Android looks up this CREATOR to rebuild instances; it delegates each one to the Parcel
     * constructor.
     */
    public static final Parcelable.Creator<MessageItem> CREATOR = new Parcelable.Creator<MessageItem>() {
        @Override
        public MessageItem createFromParcel(Parcel in) {
            return new MessageItem(in);
        }

        @Override
        public MessageItem[] newArray(int size) {
            return new MessageItem[size];
        }
    };
    String sender = "";
    String recipient = "";
    String subject = "";
    String body = "";
    String date = "";
    String tag;
    String type = "";
    String reference;
    String category;

    public MessageItem(Parcel in) {
        // Sized to the nine entries writeToParcel writes. The indexes follow that array's order,
        // in which type, category, tag and reference come after date.
        String[] data = new String[9];
        in.readStringArray(data);
        this.sender = data[0];
        this.recipient = data[1];
        this.subject = data[2];
        this.body = data[3];
        this.date = data[4];
        this.type = data[5];
        this.category = data[6];
        this.tag = data[7];
        this.reference = data[8];
    }

    public MessageItem(String sender, String recipient, String subject, String body, String date, String type, String category, String tag, String reference) {
        super();
        this.recipient = recipient;
        this.subject = subject;

        this.sender = sender;
        this.body = body;

        this.date = date;
        this.type = type;
        this.category = category;
        this.tag = tag;
        this.reference = reference;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here matches the nine-argument constructor's parameter order.
        dest.writeStringArray(new String[]{sender, recipient, subject, body, date, type, category, tag, reference});
    }
}
