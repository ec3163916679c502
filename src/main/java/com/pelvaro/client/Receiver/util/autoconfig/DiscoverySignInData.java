/*
 * Immutable discovery outcome for sign-in, made only through static factories: a result type
 * string, a uri and an optional user name, with accessors that trim the text.
 */
package com.pelvaro.client.Receiver.util.autoconfig;

public class DiscoverySignInData {
    private final String resultType;
    private final String uri;
    private final String userName;

    private DiscoverySignInData(String resultType, String uri, String userName) {
        this.resultType = resultType;
        this.uri = uri;
        this.userName = userName;
    }

    public static DiscoverySignInData empty() {
        return new DiscoverySignInData("auto_configuration_store_error", "", null);
    }

    /**
     * The argument is stored as the uri, under the no_discovery_performed type, with no user name.
     */
    public static DiscoverySignInData ofUri(String email) {
        return new DiscoverySignInData("no_discovery_performed", email, null);
    }

    public static DiscoverySignInData of(String resultType, String uri, String userName) {
        return new DiscoverySignInData(resultType, uri, userName);
    }

    public String getDiscoveryType() {
        return this.resultType;
    }

    /**
     * Trims on every read; a null uri, possible only through of(), throws NullPointerException
     * here.
     */
    public String getUri() {
        return uri.trim();
    }

    public String getUserName() {
        return userName != null ? userName.trim() : null;
    }

    @Override
    public String toString() {
        // Prints the untrimmed values.
        return "DiscoverySignInData{" +
                "resultType='" + resultType + '\'' +
                ", uri='" + uri + '\'' +
                ", userName='" + userName + '\'' +
                '}';
    }
}
