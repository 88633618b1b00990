/*
 * Stand-in for SQLCipher's SQLException. SQLCipher's native libraries never load on a Linux JVM, so
 * the net.sqlcipher stand-in hands its work on to android.database.sqlite; it takes the key and
 * does not encrypt.
 */
package net.sqlcipher;

public class SQLException extends RuntimeException {
}
