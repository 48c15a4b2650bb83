/*
 * Collects the top-level fields of a message and renders them as a header block followed by the
 * body. render writes Date, then the address headers produced by the given Contact, then Subject,
 * X-Priority, Message-ID and a fixed MIME-Version 1.0, each as Name: value with CRLF. Finally it
 * appends the stored body verbatim. All fields start empty, so unset fields still produce their
 * header lines, just with empty values.
 */
package app.mail.encoding;

import java.util.Arrays;

public final class MessageHeader  {

    private String xPriority = "";
    private String body = "";
    private String subject = "";
    private String date = "";
    private String messageId = "";

    public final void setSubject(String str) {
        this.subject = str;
    }

    public final void setXPriority(String str) {
        this.xPriority = str;
    }

    public final void setMessageId(String str) {
        this.messageId = str;
    }

    public final void setDate(String str) {
        this.date = str;
    }

    public final void setBody(String str) {
        this.body = str;
    }

    public final String getBody() {
        return this.body;
    }

    public final String getSubject() {
        return this.subject;
    }

    /**
     * No separator line is added before the body, so whatever was passed to setBody follows
     * directly after the MIME-Version line. addressComponent must be non-null, since its
     * renderHeaders is called unconditionally.
     */
    public final String render(Contact addressComponent) {
        String str;
        String str2;
        StringBuilder stringBuilder = new StringBuilder();
        Object[] arrayOfObject = new Object[2];
        arrayOfObject[0] = "Date";
        arrayOfObject[1] = this.date;
        str = String.format("%s: %s\r\n", Arrays.copyOf(arrayOfObject, arrayOfObject.length));
        stringBuilder = stringBuilder.append(str);
        // The address headers sit between Date and Subject; From always appears here, and the
        // others only when their lists are non-empty.
        str2 = addressComponent.renderHeaders();
        stringBuilder = stringBuilder.append(str2);
        Object[] arrayOfObject2 = new Object[2];
        arrayOfObject2[0] = "Subject";
        arrayOfObject2[1] = this.subject;
        str = String.format("%s: %s\r\n", Arrays.copyOf(arrayOfObject2, arrayOfObject2.length));
        stringBuilder = stringBuilder.append(str);
        Object[] arrayOfObject3 = new Object[2];
        arrayOfObject3[0] ="X-Priority";
        arrayOfObject3[1]= this.xPriority;
        str = String.format("%s: %s\r\n", Arrays.copyOf(arrayOfObject3, arrayOfObject3.length));
        stringBuilder = stringBuilder.append(str);
        Object[] arrayOfObject4 = new Object[2];
        arrayOfObject4[0] = "Message-ID";
        arrayOfObject4[1] = this.messageId;
        str = String.format("%s: %s\r\n", Arrays.copyOf(arrayOfObject4, arrayOfObject4.length));
        stringBuilder = stringBuilder.append(str);
        Object[] arrayOfObject5 = new Object[2];
        arrayOfObject5[0] ="MIME-Version";
        arrayOfObject5[1]= "1.0";
        str = String.format("%s: %s\r\n", Arrays.copyOf(arrayOfObject5, arrayOfObject5.length));
        stringBuilder = stringBuilder.append(str);
        stringBuilder = stringBuilder.append(this.body);
        return stringBuilder.toString();
    }
}
