/*
 * Checked exception for level data that fails to parse, keeping the cause.
 */
package nl.raltenia.soko.direction;

public class LevelException extends Exception {
  public LevelException() {
  }

  public LevelException(String message, Throwable cause) {
    super(message,cause);
  }
}
