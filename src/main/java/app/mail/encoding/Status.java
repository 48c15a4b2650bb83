/*
 * Enumerates three outcome constants, with no fields or behaviour of their own.
 */
package app.mail.encoding;

public enum Status {
    NULL, COUNT_0, SUCCESS
}
