/*
 * Fixed integer ids by which data-binding code names its bindable variables.
 */
package com.sysator.aicapture;

/** Ids of the data-binding variables; viewModel is the capture layout's only one. */
public class BR {
    public static final int _all = 0;
    public static final int viewModel = 1;
}
