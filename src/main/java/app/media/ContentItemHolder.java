/*
 * Pairs an OkHttp response with a mutable text string that starts empty. getSource and source both
 * return the same response.
 */
package app.media;

import okhttp3.Response;

public final class ContentItemHolder {
    private String text;
    private final Response source;

    public final String getText() {
        return this.text;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final Response getSource() {
        return this.source;
    }

    public final Response source() {
        return this.source;
    }

    public ContentItemHolder(Response source) {
        this.text = "";
        this.source = source;
    }
}
