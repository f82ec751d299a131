/*
 * Declares nothing: the class has no fields or methods.
 */
package mx.com.evvelor.blueadquira.util;

public class FontDefine {
}
