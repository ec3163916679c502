package com.pelvaro.client.Receiver.contracts;

/**
 * A user name and password given for a host's HTTP (NTLM) authentication challenge.
 */
public class NtlmLoginDetails
{
    private final String username;
    private final String password;

    public NtlmLoginDetails(String username, String password)
    {
        this.username = username;
        this.password = password;
    }

    public String getUsername()
    {
        return username;
    }

    public String getPassword()
    {
        return password;
    }
}
