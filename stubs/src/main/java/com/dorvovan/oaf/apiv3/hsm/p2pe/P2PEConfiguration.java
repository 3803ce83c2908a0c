// Stand-in of the Dorvovan smart-POS SDK's P2PE configuration for the build; the project only holds it.
package com.dorvovan.oaf.apiv3.hsm.p2pe;

public class P2PEConfiguration {
}
