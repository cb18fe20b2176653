package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Message log. records holds flat pairs of sender then contents, so its size is twice the message
 * count.
 */
public final class HistoryLog {

	/**
	 * Log name identifier
	 */
	public String name;

	/**
	 * Vector of records
	 */
	private Vector records = null;
	
	/**
	 * Number of unread records
	 */
	public int count = 0;

	/**
	 * Constructor
	 * 
	 * @param	name		Record id
	 */
	public HistoryLog(String name) {

		this.name = name;
		records = new Vector();
		
	}
	
	/**
	 * Returns the name of the record
	 * 
	 * @return	Record name
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Adds a new record
	 * 
	 * @param		from		FROM field associated with the record (i.e., the userId of the sender of the message)
	 * @param		contents	Contents of the record
	 */
	public final void addRecord(String from, String contents) {
		
		records.addElement(from);
		records.addElement(contents);
		
		// Check whether maximum number of records has been reached
		if(records.size() / 2 > Navigator.theme.maxMsgPerConv) {
			
			// Over the limit, the oldest pair is dropped: removing index 0 twice takes the sender
			// and then the contents. Only one pair is dropped per add.
			records.removeElementAt(0);
			records.removeElementAt(0);
			
		}
		
		
	}

	/**
	 * Returns the number of unread messages
	 * 
	 * @return		Number of unread messages
	 */
	public final int getCount() {
		return count;
	}
	
	/**
	 * Sets count to zero
	 */
	public final void resetCount() {
		count = 0;
	}
	
	/**
	 * Returns record vector
	 * 
	 * @return		Record vector
	 */
	public final Vector getRecords() {
		return records;
	}

	/**
	 * Serializes this log into a byte array
	 */
	public final byte[] serialize() throws IOException {

		ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(dataStream);
		out.writeUTF(this.name);
		out.writeInt(this.count);
		// Counts strings, not messages, and deserialize reads it back the same way. Null strings
		// cannot be written.
		out.writeInt(records.size());
		for(Enumeration e = records.elements(); e.hasMoreElements(); ) out.writeUTF((String) e.nextElement());
		
		return dataStream.toByteArray();
		
	}
	
	/**
	 * Restores this log from a byte array
	 */
	public final HistoryLog deserialize(byte buffer[]) throws IOException {
		
		ByteArrayInputStream dataStream = new ByteArrayInputStream(buffer);
		DataInputStream in = new DataInputStream(dataStream);
		name = in.readUTF();
		count = in.readInt();
		int numRecords = in.readInt();
		// Unlike ListEntry, records are replaced here, not appended.
		records = new Vector();
		for(int i = 0; i < numRecords; i++) records.addElement(in.readUTF());
		
		return this;
		
	}

}
