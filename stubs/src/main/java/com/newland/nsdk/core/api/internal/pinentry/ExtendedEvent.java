// Stand-in of the Newland NSDK's PIN entry ExtendedEvent for the build; the project only holds it.
package com.newland.nsdk.core.api.internal.pinentry;

public class ExtendedEvent {
}
