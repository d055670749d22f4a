// Stand-in for the com.ibm.asn1 library, which no registry here serves: only the members that
// ByteUtils and its callers use.
package com.ibm.asn1;

/**
 * A value that writes itself to a BEREncoder and reads itself back from a BERDecoder.
 */
public abstract class ASN1Type {

	public abstract void encode(BEREncoder enc) throws ASN1Exception;

	public abstract void decode(BERDecoder dec) throws ASN1Exception;
}
