/*
 * Stand-in for the codec.asn1 library's ASN.1 INTEGER, which no registry serves: only what
 * belrabex.ASN1Signature calls, its no-argument constructor.
 */
package codec.asn1;

public class ASN1Integer {
}
