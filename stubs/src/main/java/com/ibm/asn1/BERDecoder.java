// Stand-in for the com.ibm.asn1 library, which no registry here serves: only the members that
// ByteUtils and its callers use. The BER work is done by asn1bean.
package com.ibm.asn1;

import com.beanit.asn1bean.ber.types.BerOctetString;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads BER encoded values from a stream, in the order they were encoded.
 */
public class BERDecoder {

	private final InputStream in;

	public BERDecoder(InputStream in) {
		this.in = in;
	}

	public byte[] decodeOctetString() throws ASN1Exception {
		BerOctetString value = new BerOctetString();
		try {
			value.decode(in);
		} catch (IOException e) {
			throw new ASN1Exception("Malformed OCTET STRING", e);
		}
		return value.value;
	}
}
