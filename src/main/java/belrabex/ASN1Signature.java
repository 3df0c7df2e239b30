/*
 * Models an ASN.1 sequence of two integers, r then s, added in that order; the getters return the
 * very objects held as the sequence's elements.
 */
package belrabex;

import codec.asn1.ASN1Integer;
import codec.asn1.ASN1Sequence;

public class ASN1Signature extends ASN1Sequence {
	
	// r and s are integers
	
	private ASN1Integer r;
	private ASN1Integer s;
	
	public ASN1Signature() {
		super(2);
		r = new ASN1Integer();
		s = new ASN1Integer();
		add(r);
		add(s);
	}
	
	public ASN1Integer getR() {
		return r;
	}
	
	public ASN1Integer getS() {
		return s;
	}
	
}
