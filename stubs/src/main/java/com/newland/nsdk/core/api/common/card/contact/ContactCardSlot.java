// Stand-in of the Newland NSDK's contact card slot enum for the build and tests.
package com.newland.nsdk.core.api.common.card.contact;

public enum ContactCardSlot {
    IC1
}
