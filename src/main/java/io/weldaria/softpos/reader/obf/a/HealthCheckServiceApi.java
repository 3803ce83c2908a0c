/*
 * A BufferedInputStream with the default buffer size that reports mark as unsupported, so callers
 * must not expect to rewind it.
 */
package io.weldaria.softpos.reader.obf.a;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class HealthCheckServiceApi extends BufferedInputStream {

    @Override
    public boolean markSupported() {
        return false;
    }

    public HealthCheckServiceApi(InputStream inputStream) {
        super(inputStream);
    }
}
