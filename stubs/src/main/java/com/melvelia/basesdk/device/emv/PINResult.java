// Stand-in of the Melvelia base SDK's PINResult (EMV callback data) for the build; the project only passes it.
package com.melvelia.basesdk.device.emv;

public class PINResult {
}
