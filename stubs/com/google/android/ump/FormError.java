// Stand-in for the User Messaging Platform SDK (not rebuilt): a consent form error.
package com.google.android.ump;

public class FormError {
}
