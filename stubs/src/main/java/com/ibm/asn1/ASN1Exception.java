// Stand-in for the com.ibm.asn1 library, which no registry here serves: only the members that
// ByteUtils and its callers use.
package com.ibm.asn1;

/**
 * Thrown when a value cannot be BER encoded or decoded.
 */
public class ASN1Exception extends Exception {

	private static final long serialVersionUID = 1L;

	public ASN1Exception(String message, Throwable cause) {
		super(message, cause);
	}
}
