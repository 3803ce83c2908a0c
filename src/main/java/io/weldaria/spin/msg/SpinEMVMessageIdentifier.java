package io.weldaria.spin.msg;

/** User interface message identifier (EMV Book A, user interface request data). */
public enum SpinEMVMessageIdentifier {
    SP_MSG_IDENTIFIER_APPROVED((byte) 0x03),
    SP_MSG_IDENTIFIER_PLEASE_ENTER_YOUR_PIN((byte) 0x09),
    SP_MSG_IDENTIFIER_PROCESSING_ERROR((byte) 0x0F),
    SP_MSG_IDENTIFIER_PLEASE_REMOVE_CARD((byte) 0x10),
    SP_MSG_IDENTIFIER_PRESENT_CARD((byte) 0x15),
    SP_MSG_IDENTIFIER_CARD_READ_OK((byte) 0x17),
    SP_MSG_IDENTIFIER_INSERT_OR_SWIPE_CARD((byte) 0x18),
    SP_MSG_IDENTIFIER_AUTHORIZING_PLEASE_WAIT((byte) 0x1B),
    SP_MSG_IDENTIFIER_PLEASE_INSERT_CARD((byte) 0x1D),
    SP_MSG_IDENTIFIER_CLEAR((byte) 0x1E),
    SP_MSG_IDENTIFIER_PRESENT_CARD_AGAIN((byte) 0x21);

    public final byte id;

    SpinEMVMessageIdentifier(byte id) {
        this.id = id;
    }

    /** The English reader message for this identifier (as buildUiMessage picks it), or 0 when there is none. */
    public int getStringId() {
        switch (this) {
            case SP_MSG_IDENTIFIER_APPROVED: return io.weldaria.softpos.R.string.reader_core_approved;
            case SP_MSG_IDENTIFIER_PLEASE_ENTER_YOUR_PIN: return io.weldaria.softpos.R.string.reader_core_enter_pin_message;
            case SP_MSG_IDENTIFIER_PLEASE_REMOVE_CARD: return io.weldaria.softpos.R.string.reader_core_remove_card;
            case SP_MSG_IDENTIFIER_INSERT_OR_SWIPE_CARD:
            case SP_MSG_IDENTIFIER_PRESENT_CARD: return io.weldaria.softpos.R.string.reader_core_present_card_or_device;
            case SP_MSG_IDENTIFIER_AUTHORIZING_PLEASE_WAIT: return io.weldaria.softpos.R.string.reader_core_please_wait;
            case SP_MSG_IDENTIFIER_PLEASE_INSERT_CARD: return io.weldaria.softpos.R.string.reader_core_insert_card;
            case SP_MSG_IDENTIFIER_PRESENT_CARD_AGAIN: return io.weldaria.softpos.R.string.reader_core_try_again;
            case SP_MSG_IDENTIFIER_PROCESSING_ERROR: return io.weldaria.softpos.R.string.reader_core_processing_error;
            default: return 0;
        }
    }

    /** The identifier's name, as the UI message lookup compares it. */
    public String getStringName() {
        return name();
    }

    /** The constant with this wire code, or null for a code the SDK does not name. */
    public static SpinEMVMessageIdentifier valueOf(byte id) {
        for (SpinEMVMessageIdentifier value : values()) {
            if (value.id == id) {
                return value;
            }
        }
        return null;
    }
}
