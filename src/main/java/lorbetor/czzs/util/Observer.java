/*
 * Declares one update method, with no arguments and no result, for implementers to define.
 */
package lorbetor.czzs.util;

public interface Observer {
	public void update();
}
