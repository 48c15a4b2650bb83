/*
 * Builds a text body section: two fixed KEY=VALUE lines for UTF-8 charset and quoted-printable
 * encoding, a Date header from the stored date, then a blank line and the stored body. Every line
 * ends in CRLF, and both fields start empty, so render may be called before either setter.
 */
package app.mail.encoding;

import java.util.Arrays;

public final class BodyPart {

    private String body = "";
    private String date = "";

    public final void setBody(String str) {
        this.body = str;
    }

    public final void setDate(String str) {
        this.date = str;
    }

    /**
     * Example: with date D and body hi the result is CHARSET=UTF-8, ENCODING=QUOTED-PRINTABLE,
     * Date: D, an empty line, then hi, each followed by CRLF; the body is inserted as given, with
     * no encoding applied here.
     */
    public final String render(){
        StringBuilder stringBuilder = new StringBuilder();
        Object[] arrayOfObject = new Object[2];
        arrayOfObject[0] = "CHARSET";
        arrayOfObject[1] = "UTF-8";
        String str = String.format("%s=%s\r\n", Arrays.copyOf(arrayOfObject, arrayOfObject.length));
        stringBuilder = stringBuilder.append(str);
        Object[] arrayOfObject2 = new Object[2];
        arrayOfObject2[0] = "ENCODING";
        arrayOfObject2[1] = "QUOTED-PRINTABLE";
        str = String.format("%s=%s\r\n", Arrays.copyOf(arrayOfObject2, arrayOfObject2.length));
        stringBuilder = stringBuilder.append(str);
        Object[] arrayOfObject3 = new Object[2];
        arrayOfObject3[0] = "Date";
        arrayOfObject3[1] = this.date;
        String str2 = String.format("%s: %s\r\n", Arrays.copyOf(arrayOfObject3, arrayOfObject3.length));
        stringBuilder = stringBuilder.append(str2);
        Object[] arrayOfObject4 = new Object[1];
        arrayOfObject4[0] = this.body;
        String str3 = String.format("\r\n%s\r\n", Arrays.copyOf(arrayOfObject4, arrayOfObject4.length));
        stringBuilder = stringBuilder.append(str3);
        return stringBuilder.toString();
    }
}
