// Stand-in of the Feitian smart-POS library's track data for the build and tests.
package com.ftpos.library.smartpos.emv;

public class TrackData {
}
