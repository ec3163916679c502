/*
 * A StringEntity whose toString reports its content encoding and content type on separate lines.
 * The body text is left out, so the log output stays short whatever the body size.
 */
package app.cookie;

import java.io.UnsupportedEncodingException;

import org.apache.http.entity.StringEntity;

/**
 * <p>A <i>repeatable</i> entity, which content is kept in the memory as String.</p>
 *
 *
 */
public class StringBodyEntity extends StringEntity {
    public StringBodyEntity(final String s) throws UnsupportedEncodingException {
        // Uses StringEntity's default charset, which the content type then names.
        super(s);
    }

    public StringBodyEntity(final String string, final String charset) throws UnsupportedEncodingException {
        super(string, charset);
    }

    @Override
    public String toString() {
        final StringBuilder toReturn = new StringBuilder();

        toReturn.append("CStringEntity{encoding:");
        // String.valueOf prints "null" when no Content-Encoding header is set, which these
        // constructors do not set.
        toReturn.append(String.valueOf(this.getContentEncoding()));
        toReturn.append("\n");
        toReturn.append("type:");
        // The content type is set by the StringEntity constructor, so it is present here; its
        // Header toString prints both name and value.
        toReturn.append(this.getContentType().toString());
        toReturn.append("\n");
        toReturn.append('}');

        return toReturn.toString();
    }
}
