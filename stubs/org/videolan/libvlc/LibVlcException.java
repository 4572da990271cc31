// Stands in for libVLC's LibVlcException: thrown when the player cannot be made.
package org.videolan.libvlc;

public class LibVlcException extends Exception {
}
