/*
 * Declares a class with no fields or methods, so it has no behaviour.
 */
package lorbetor.czzs.util;

public class NetUtil {

}
