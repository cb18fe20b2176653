/*
 * Declares one callback that receives an Attribute command to carry out.
 */
package unnamed;

public abstract interface CommandListener2{
	abstract void execute(Attribute cmd);
}
