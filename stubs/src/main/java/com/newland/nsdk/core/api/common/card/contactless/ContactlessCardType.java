// Stand-in of the Newland NSDK's contactless card type enum for the build and tests.
package com.newland.nsdk.core.api.common.card.contactless;

public enum ContactlessCardType {
    TYPE_A, TYPE_B
}
