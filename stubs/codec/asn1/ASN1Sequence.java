/*
 * Stand-in for the codec.asn1 library's ASN.1 SEQUENCE, which no registry serves: an ordered list
 * of its elements, with only what belrabex.ASN1Signature calls.
 */
package codec.asn1;

import java.util.ArrayList;

public class ASN1Sequence extends ArrayList<Object> {

	private static final long serialVersionUID = 1L;

	public ASN1Sequence(int capacity) {
		super(capacity);
	}
}
