/*
 * Declares an empty public class that holds no fields or methods.
 */
package mx.com.evvelor.blueadquira.primitives;

public class Injection {
}
