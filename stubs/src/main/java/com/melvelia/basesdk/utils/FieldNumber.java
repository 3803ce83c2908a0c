// Stand-in of the Melvelia base SDK's FieldNumber annotation for the build and tests: the parcel order
// of a field (BaseParcelable reads it by reflection at run time).
package com.melvelia.basesdk.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FieldNumber {
    int value();
}
