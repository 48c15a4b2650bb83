package app.media;

import a1.z_2;

/**
 * Holds a source with editable display text.
 */
public final class ContentItemHolder {
    private String text;
    private final z_2 source;

    public final String getText() {
        return this.text;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final z_2 getSource() {
        return this.source;
    }

    /**
     * Returns the same field as getSource.
     */
    public final z_2 source() {
        return this.source;
    }

    public ContentItemHolder(z_2 source) {
        // The text starts empty, never null.
        this.text = "";
        this.source = source;
    }
}
