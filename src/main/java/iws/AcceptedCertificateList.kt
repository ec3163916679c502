package iws

/** The sites whose self-signed certificate the user accepted in the in-app web view, bound in the presenter modules. */
interface AcceptedCertificateList

class DefaultAcceptedCertificateList : AcceptedCertificateList
