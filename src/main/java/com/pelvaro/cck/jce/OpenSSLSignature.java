/*
 * Groups signature SPI classes. Each nested final class only passes a signature family (RSA, DSA
 * or ECDSA) and a digest type to the CommonSignature constructor, which may throw
 * NoSuchAlgorithmException. There are six RSA variants (MD5 and SHA-1 through SHA-512), four DSA
 * variants, and six ECDSA variants including one with no digest.
 */
package com.pelvaro.cck.jce;

import java.security.NoSuchAlgorithmException;

public class OpenSSLSignature {
	
	/**
	 * MD5 appears only among the RSA variants.
	 */
	public static final class Do_MD5_RSA extends CommonSignature{
		public Do_MD5_RSA() throws NoSuchAlgorithmException{
			super(SigType.RSA, CommonDigest.DigestType.MD5);
		}
	}
	public static final class Do_SHA1_RSA extends CommonSignature{
		public Do_SHA1_RSA() throws NoSuchAlgorithmException{
			super(SigType.RSA, CommonDigest.DigestType.SHA1);
		}
	}
	public static final class Do_SHA224_RSA extends CommonSignature{
		public Do_SHA224_RSA() throws NoSuchAlgorithmException{
			super(SigType.RSA, CommonDigest.DigestType.SHA224);
		}
	}
	public static final class Do_SHA256_RSA extends CommonSignature{
		public Do_SHA256_RSA() throws NoSuchAlgorithmException{
			super(SigType.RSA, CommonDigest.DigestType.SHA256);
		}
	}
	public static final class Do_SHA384_RSA extends CommonSignature{
		public Do_SHA384_RSA() throws NoSuchAlgorithmException{
			super(SigType.RSA, CommonDigest.DigestType.SHA384);
		}
	}
	public static final class Do_SHA512_RSA extends CommonSignature{
		public Do_SHA512_RSA() throws NoSuchAlgorithmException{
			super(SigType.RSA, CommonDigest.DigestType.SHA512);
		}
	}

	/**
	 * DSA is offered with SHA-1, SHA-256, SHA-384 and SHA-512, with no SHA-224 variant.
	 */
	public static final class Do_SHA1_DSA extends CommonSignature{
		public Do_SHA1_DSA() throws NoSuchAlgorithmException{
			super(SigType.DSA, CommonDigest.DigestType.SHA1);
		}
	}
	public static final class Do_SHA256_DSA extends CommonSignature{
		public Do_SHA256_DSA() throws NoSuchAlgorithmException{
			super(SigType.DSA, CommonDigest.DigestType.SHA256);
		}
	}
	public static final class Do_SHA384_DSA extends CommonSignature{
		public Do_SHA384_DSA() throws NoSuchAlgorithmException{
			super(SigType.DSA, CommonDigest.DigestType.SHA384);
		}
	}
	public static final class Do_SHA512_DSA extends CommonSignature{
		public Do_SHA512_DSA() throws NoSuchAlgorithmException{
			super(SigType.DSA, CommonDigest.DigestType.SHA512);
		}
	}
	
	/**
	 * The only class that passes null as the digest type, so CommonSignature gets no digest
	 * choice.
	 */
	public static final class Do_None_ECDSA extends CommonSignature{
		public Do_None_ECDSA() throws NoSuchAlgorithmException{
			super(SigType.ECDSA, null);
		}
	}
	public static final class Do_SHA1_ECDSA extends CommonSignature{
		public Do_SHA1_ECDSA() throws NoSuchAlgorithmException{
			super(SigType.ECDSA, CommonDigest.DigestType.SHA1);
		}
	}
	public static final class Do_SHA224_ECDSA extends CommonSignature{
		public Do_SHA224_ECDSA() throws NoSuchAlgorithmException{
			super(SigType.ECDSA, CommonDigest.DigestType.SHA224);
		}
	}
	public static final class Do_SHA256_ECDSA extends CommonSignature{
		public Do_SHA256_ECDSA() throws NoSuchAlgorithmException{
			super(SigType.ECDSA, CommonDigest.DigestType.SHA256);
		}
	}
	public static final class Do_SHA384_ECDSA extends CommonSignature{
		public Do_SHA384_ECDSA() throws NoSuchAlgorithmException{
			super(SigType.ECDSA, CommonDigest.DigestType.SHA384);
		}
	}
	public static final class Do_SHA512_ECDSA extends CommonSignature{
		public Do_SHA512_ECDSA() throws NoSuchAlgorithmException{
			super(SigType.ECDSA, CommonDigest.DigestType.SHA512);
		}
	}
}
