package cipher.stream.support;

import io.weldaria.softpos.reader.obf.a.HealthCheckServiceApi;

/** The buffered, non-markable stream over a {@link DecryptingReader} (the same stream as {@link HealthCheckServiceApi}). */
public class DecryptingInputStream extends HealthCheckServiceApi {
    public DecryptingInputStream(DecryptingReader reader) {
        super(reader);
    }
}
