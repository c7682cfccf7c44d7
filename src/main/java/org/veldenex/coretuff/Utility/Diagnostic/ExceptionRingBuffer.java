package org.veldenex.coretuff.Utility.Diagnostic;

/**
 * Handed to the diagnostic dump service, which keeps it for its collectors.
 */
public class ExceptionRingBuffer {
}
