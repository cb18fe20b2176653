/*
 * Per-conversation message log kept as a flat Vector of alternating sender and message strings,
 * capped at the theme's maxMsgPerConv pairs. toBytes and fromBytes write and read the same layout:
 * name, counter, element count, then each string.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public final class ChatHistory
{
	public String name = null;
	public Vector log = null;
	public int counter = 0;
	
	public ChatHistory(final String name)
	{
		this.name = name;
		this.log = new Vector();
	}
	
	/**
	 * Example with maxMsgPerConv 2: a third pair makes the size 6, and 6 / 2 = 3 > 2, so the two
	 * removals at index 0 drop the oldest sender and message, leaving 4.
	 */
	public final void addMessage(final String sender, final String message)
	{
		this.log.addElement(sender);
		this.log.addElement(message);
		
		if (this.log.size() / 2 > Navigator.theme.maxMsgPerConv)
		{
			this.log.removeElementAt(0);
			this.log.removeElementAt(0);
		}
	}
	
	public final byte[] toBytes() throws IOException
	{
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		final DataOutputStream dos = new DataOutputStream(baos);
		
		dos.writeUTF(this.name);
		dos.writeInt(this.counter);
		// The element count, not the pair count, is written, so fromBytes reads back exactly that
		// many strings.
		dos.writeInt(this.log.size());
		
		final Enumeration e = this.log.elements();
		
		while (e.hasMoreElements())
		{
			dos.writeUTF((String)e.nextElement());
		}
		
		return baos.toByteArray();
	}
	
	public final ChatHistory fromBytes(final byte[] bytes) throws IOException
	{
		final ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
		final DataInputStream dis = new DataInputStream(bais);
		
		this.name = dis.readUTF();
		this.counter = dis.readInt();
		
		int size = dis.readInt();
		
		// A fresh Vector replaces the old log, so earlier entries are discarded, and the same
		// object is returned for chaining.
		this.log = new Vector();
		
		for (int i = 0; i < size; i++)
		{
			this.log.addElement(dis.readUTF());
		}
		
		return this;
	}
}
