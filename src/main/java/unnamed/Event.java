package unnamed;

/**
 * System message with a type and optional arguments.
 */
public final class Event {	
	/** Operation number. */
	public byte type;

	/** Arguments of this message. */
	public Object[] args;

	/**
	 * Null args means no arguments; size() then returns 0.
	 */
	public Event(byte type) {
		this.type = type;
		this.args = null;
	}

	public Event(byte type, Object arg) {
		this.type = type;
		this.args = new Object[1];
		this.args[0] = arg;
	}

	public Event(byte type, Object[] args) {
		this.type = type;
		this.args = args;
	}

	/**
	 * The copy shares the same args array. A null source leaves type 0 and args null.
	 */
	public Event(Event msg) {
		if (msg != null) {
			this.type = msg.type;
			this.args = msg.args;
		}
	}

	/**
	 * Inserts an argument.
	 */
	public final void append(Object arg) {
		if (args == null) {
			args = new Object[1];
			args[0] = arg;
		} else {
			// Grows by exactly one slot, so each append copies the whole array.
			Object[] newArgs = new Object[args.length + 1];
			System.arraycopy(args, 0, newArgs, 0, args.length);
			args = newArgs;
			args[args.length - 1] = arg;
		}
	}
	
	/**
	 * Returns the number of arguments to this event.
	 */
	public final int size() {
		return (args == null ? 0 : args.length); 
	}
}
