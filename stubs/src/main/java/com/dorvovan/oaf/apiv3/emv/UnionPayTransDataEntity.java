// Stand-in of the Dorvovan smart-POS SDK's UnionPayTransDataEntity (EMV configuration part) for the build; the project only holds it.
package com.dorvovan.oaf.apiv3.emv;

public class UnionPayTransDataEntity {
}
