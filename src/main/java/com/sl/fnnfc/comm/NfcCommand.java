/*
 * Empty interface with no methods, implemented by NfcObj.
 */
package com.sl.fnnfc.comm;

public interface NfcCommand {
}
