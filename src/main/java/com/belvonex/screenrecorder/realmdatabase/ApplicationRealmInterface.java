/*
 * Callback type passed to syncInstalledApplications; it declares no methods.
 */
package com.belvonex.screenrecorder.realmdatabase;

public interface ApplicationRealmInterface {
}
