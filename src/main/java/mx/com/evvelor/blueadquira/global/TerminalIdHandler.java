package mx.com.evvelor.blueadquira.global;

/**
 * Answer to GetTerminalID: the terminal id is the Result text.
 */
public class TerminalIdHandler extends ResultHandler {
}
