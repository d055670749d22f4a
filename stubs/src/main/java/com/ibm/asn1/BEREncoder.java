// Stand-in for the com.ibm.asn1 library, which no registry here serves: only the members that
// ByteUtils and its callers use. The BER work is done by asn1bean.
package com.ibm.asn1;

import com.beanit.asn1bean.ber.ReverseByteArrayOutputStream;
import com.beanit.asn1bean.ber.types.BerOctetString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Collects BER encoded values, in the order they are encoded.
 */
public class BEREncoder {

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	public void encodeOctetString(byte[] value) throws ASN1Exception {
		// asn1bean writes backwards, so each value is encoded on its own and then appended.
		ReverseByteArrayOutputStream reverse = new ReverseByteArrayOutputStream(value.length + 8, true);
		try {
			new BerOctetString(value).encode(reverse);
		} catch (IOException e) {
			throw new ASN1Exception("Cannot encode an OCTET STRING", e);
		}
		byte[] encoded = reverse.getArray();
		out.write(encoded, 0, encoded.length);
	}

	public byte[] toByteArray() {
		return out.toByteArray();
	}
}
