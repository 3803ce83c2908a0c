// Stand-in of the Newland NSDK's PIN entry TouchState for the build; the project only holds it.
package com.newland.nsdk.core.api.internal.pinentry;

public class TouchState {
}
