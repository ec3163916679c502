package app.cookie;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Header that clones given {@link Header} and has {@link #clone()} method as well.
 * 
 */
public class ClonedHeader extends BasicHeader {
    public ClonedHeader(final Header clone) {
        // Copies only the name and value of the given header.
        this(clone.getName(), clone.getValue());
    }

    public ClonedHeader(final String name, final String value) {
        super(name, value);
    }
}
