// Stand-in of the Dorvovan smart-POS SDK's EmvProcessFlowEnum for the build; the project only holds it.
package com.dorvovan.oaf.apiv3.emv;

public enum EmvProcessFlowEnum {
}
