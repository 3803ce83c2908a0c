// Stand-in of the Melvelia base SDK's TerminalSpec for the build; the project only names it.
package com.melvelia.basesdk.device.terminal;

public class TerminalSpec {
}
