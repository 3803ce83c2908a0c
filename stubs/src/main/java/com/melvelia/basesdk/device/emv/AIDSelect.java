// Stand-in of the Melvelia base SDK's AIDSelect (EMV callback data) for the build; the project only passes it.
package com.melvelia.basesdk.device.emv;

public class AIDSelect {
}
