// Stand-in of the Tianyu smart-POS SDK's terminal API handle for the build and tests; only passed around.
package com.cylalix.smartpos.tysmartposapi.base;

public class TerminalApi {
}
