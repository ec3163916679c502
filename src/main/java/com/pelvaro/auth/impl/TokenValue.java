/*
 * Holds a token string, unchanged after construction, with the issue date, expiry date, life span
 * and web log-off url reported with it. The one-argument constructor sets the four metadata fields
 * to empty strings rather than null. toString never prints the token, so a TokenValue can appear
 * in log and exception text.
 */
package com.pelvaro.auth.impl;

import java.io.Serializable;

/**
 * Represents the tokens value plus orthogonal data
 * from key aspects of the protocol.
 */
public class TokenValue implements Serializable {
    private static final long serialVersionUID = 935515245759649700L;
    private final String m_value;
    private final String mIssueDate, mExpiryDate, mLifeSpan, mWebLogOffUrl;

    public TokenValue( String value )
    {
        m_value = value;
        mIssueDate = "";
        mExpiryDate = "";
        mLifeSpan = "";
        mWebLogOffUrl = "";
    }

    public String getExpiryDate()
    {
        return mExpiryDate;
    }

    public String getIssueDate()
    {
        return mIssueDate;
    }

    public String getLifeSpan()
    {
        return mLifeSpan;
    }

    public String getValue() {
        return m_value;
    }

    public String getWebLogOffUrl()
    {
        return mWebLogOffUrl;
    }

    public TokenValue(String value, String issueDate, String expiryDate, String lifeSpan, String weblogoffurl) {
        m_value = value;
        mIssueDate = issueDate;
        mExpiryDate = expiryDate;
        mLifeSpan = lifeSpan;
        mWebLogOffUrl = weblogoffurl;
    }

    @Override
    public String toString() {
        // no sensitive info here!!!!
        return "<withheld>";
    }
}
