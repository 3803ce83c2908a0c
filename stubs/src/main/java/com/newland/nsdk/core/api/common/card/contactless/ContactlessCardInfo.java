// Stand-in of the Newland NSDK's contactless card info for the build and tests.
package com.newland.nsdk.core.api.common.card.contactless;

public class ContactlessCardInfo {
}
