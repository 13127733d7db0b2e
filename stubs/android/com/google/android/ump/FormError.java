// Stand-in for Google UMP consent (not served here): an error that never comes.
package com.google.android.ump;

/**
 * The real FormError also offers getErrorCode and getMessage.
 */
public class FormError {
}
