/*
 * Holds a certificate's subject and issuer common name, organization and organizational unit, plus
 * its validity dates as medium-style date strings; every field defaults to empty. The
 * java.security constructor reads the names through Android's SslCertificate. The
 * javax.security.cert constructor parses the DN strings itself with parseDistinguishedName. equals
 * compares all eight strings, so two certificates with the same names and dates are equal whatever
 * their keys. SmartcardCertificateSelector relies on this to drop duplicate card certificates.
 */
package com.pelvaro.client.Receiver.repository.smartcard;

import android.net.http.SslCertificate;

import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.util.Properties;
import java.util.StringTokenizer;

public class CertificateDetails
{

	private String issuedToCommonName = "";
	private String issuedToOrganization = "";
	private String issuedToOrganizationalUnit = "";

	private String issuedByCommonName = "";
	private String issuedByOrganization = "";
	private String issuedByOrganizationalUnit = "";

	private String issuedOn = "";
	private String expiresOn = "";

	public CertificateDetails(X509Certificate cert)
	{
		SslCertificate sslCert = new SslCertificate(cert);
		populateFields(sslCert);
	}

	public String getIssuedByCommonName()
	{
		return issuedByCommonName;
	}

	public String getIssuedToCommonName()
	{
		return issuedToCommonName;
	}


	/**
	 * Splits on commas and then on '='. A token is kept only when it yields exactly two parts, so
	 * 'CN=Alice' stores CN as Alice, while 'CN=a=b' or a token without '=' is dropped. With
	 * repeated keys, such as two OU entries, the last one wins.
	 */
	private static Properties parseDistinguishedName(String distinguishedName)
	{
		Properties props = new Properties();
		StringTokenizer st = new StringTokenizer(distinguishedName, ",");
		while (st.hasMoreTokens())
		{
			String[] keyValue = st.nextToken().split("=");
			if (keyValue.length == 2)
			{
				String key = keyValue[0];
				String value = keyValue[1];
				props.setProperty(key, value);
			}
		}
		return props;
	}

	/**
	 * Copies the name parts from the issued-to and issued-by DNames, then formats both validity
	 * dates with the default locale's medium date style, so the date strings depend on the device
	 * locale.
	 */
	private void populateFields(SslCertificate cert)
	{
		SslCertificate.DName dn = cert.getIssuedTo();
		issuedToCommonName = dn.getCName();
		issuedToOrganization = dn.getOName();
		issuedToOrganizationalUnit = dn.getUName();

		dn = cert.getIssuedBy();
		issuedByCommonName = dn.getCName();
		issuedByOrganization = dn.getOName();
		issuedByOrganizationalUnit = dn.getUName();

		DateFormat formatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
		issuedOn = formatter.format(cert.getValidNotBeforeDate());
		expiresOn = formatter.format(cert.getValidNotAfterDate());
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}

		if (!(o instanceof CertificateDetails))
		{
			return false;
		}

		CertificateDetails details = (CertificateDetails) o;

		// Dates are compared as formatted strings without a time of day, so two certificates whose
		// validity differs only by hours on the same days compare equal.
		return details.issuedToCommonName.equals(issuedToCommonName) &&
				details.issuedByCommonName.equals(issuedByCommonName) &&
				details.issuedToOrganization.equals(issuedToOrganization) &&
				details.issuedToOrganizationalUnit.equals(issuedToOrganizationalUnit) &&
				details.issuedByOrganization.equals(issuedByOrganization) &&
				details.issuedByOrganizationalUnit.equals(issuedByOrganizationalUnit) &&
				details.issuedOn.equals(issuedOn) &&
				details.expiresOn.equals(expiresOn);
	}

	@Override
	public String toString()
	{
		StringBuffer s = new StringBuffer();
		s.append("issuedToCommonName ");
		s.append(issuedToCommonName);
		s.append("\n");
		s.append("issuedToOrganization");
		s.append(issuedToOrganization);
		s.append("\n");
		s.append("issuedToOrganizationalUnit");
		s.append(issuedToOrganizationalUnit);
		s.append("\n");

		s.append("issuedByCommonName");
		s.append(issuedByCommonName);
		s.append("\n");
		s.append("issuedByOrganization");
		s.append(issuedByOrganization);
		s.append("\n");
		s.append("issuedByOrganizationalUnit");
		s.append(issuedByOrganizationalUnit);
		s.append("\n");

		s.append("issuedOn");
		s.append(issuedOn);
		s.append("\n");
		s.append("expiresOn");
		s.append(expiresOn);
		return  s.toString();
	}

	/**
	 * A CN, O or OU missing from the parsed DN leaves that field as an empty string, never null,
	 * which keeps equals and toString free of null checks.
	 */
	public CertificateDetails(javax.security.cert.X509Certificate cert)
	{
		Properties props = parseDistinguishedName(cert.getSubjectDN().getName());
		issuedToCommonName = props.getProperty("CN", "");
		issuedToOrganization = props.getProperty("O", "");
		issuedToOrganizationalUnit = props.getProperty("OU", "");

		props = parseDistinguishedName(cert.getIssuerDN().getName());
		issuedByCommonName = props.getProperty("CN", "");
		issuedByOrganization = props.getProperty("O", "");
		issuedByOrganizationalUnit = props.getProperty("OU", "");

		DateFormat formatter = DateFormat.getDateInstance(DateFormat.MEDIUM);
		issuedOn = formatter.format(cert.getNotBefore());
		expiresOn = formatter.format(cert.getNotAfter());
	}

}
