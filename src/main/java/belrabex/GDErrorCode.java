/*
 * Result codes returned by the send operations of the gateway connection interface.
 */
package belrabex;

public enum GDErrorCode {
	NoError, WrongSessionID, Error
}
