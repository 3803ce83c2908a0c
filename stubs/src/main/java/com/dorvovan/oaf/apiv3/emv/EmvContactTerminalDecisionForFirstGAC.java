// Stand-in of the Dorvovan smart-POS SDK's first-GAC decision enum for the build.
package com.dorvovan.oaf.apiv3.emv;

public enum EmvContactTerminalDecisionForFirstGAC {
    DECISION_KERNEL
}
