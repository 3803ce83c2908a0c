// Stand-in of the Newland ROM's APN store (android.newland.telephony.ApnUtils) for the build and tests:
// the terminal's APN table in memory. New entries get the next id; the preferred APN is the one set
// as default; current entries are those flagged "1".
package android.newland.telephony;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ApnUtils {
    private static final List<ApnEntity> TABLE = new ArrayList<>();
    private static int nextId = 1;
    private static int preferredId = -1;

    public ApnUtils(Context context) {
    }

    public int addNewApn(ApnEntity entry) {
        synchronized (TABLE) {
            entry.setId(nextId++);
            TABLE.add(entry);
            return entry.getId();
        }
    }

    public List<ApnEntity> getAllApnList() {
        synchronized (TABLE) {
            return new ArrayList<>(TABLE);
        }
    }

    public List<ApnEntity> getCurrentApnList() {
        synchronized (TABLE) {
            List<ApnEntity> current = new ArrayList<>();
            for (ApnEntity entry : TABLE) if ("1".equals(entry.getCurrent())) current.add(entry);
            return current;
        }
    }

    public ApnEntity getPreferApn() {
        synchronized (TABLE) {
            for (ApnEntity entry : TABLE) if (entry.getId() == preferredId) return entry;
            return null;
        }
    }

    public boolean removeApn(int id) {
        synchronized (TABLE) {
            if (id == preferredId) preferredId = -1;
            return TABLE.removeIf(entry -> entry.getId() == id);
        }
    }

    /** 0 on success, -1 when no entry has the id. */
    public int setDefault(int id) {
        synchronized (TABLE) {
            for (ApnEntity entry : TABLE) {
                if (entry.getId() == id) {
                    preferredId = id;
                    return 0;
                }
            }
            return -1;
        }
    }
}
