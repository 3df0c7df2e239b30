package belrabex;

/**
 * Class used for processing received messages.
 * 
 */
class Message {

	/**
	 * tag is held as a byte, while the send and receive APIs take an int tag.
	 */
	byte tag;
	long sessionId;
	byte[] data;
	public int length;

}
