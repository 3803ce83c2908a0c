/*
 * Copies a subclass's instance fields into an Android Parcel and back by reflection, using only
 * non-static fields that carry a FieldNumber annotation with a positive value. Both directions
 * collect those fields with getInstanceFields and sort them with FIELD_NUM_COMPARATOR, so read
 * order matches write order. writeFromParcel puts a length int in front of the field data, and
 * readFromParcelable stops once that many bytes are consumed. A reader with extra higher-numbered
 * fields therefore leaves them untouched. The type-test helpers choose the Parcel call for each
 * field, and both loops stop at the first unsupported type.
 */
package com.melvelia.basesdk.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class BaseParcelable {

    /**
     * getDeclaredFields returns only fields declared on the given class itself, so superclass
     * fields are never included. A FieldNumber value of zero or less excludes a field just as a
     * missing annotation does.
     */
    private Field[] getInstanceFields(Class clazz) {
        List<Field> fieldList = new ArrayList<>();
        for (Field field : clazz.getDeclaredFields()) {
            boolean isStatic = Modifier.isStatic(field.getModifiers());
            FieldNumber fieldNumber = field.getAnnotation(FieldNumber.class);
            boolean hasFieldNumber = fieldNumber != null && fieldNumber.value() > 0;

            if (!isStatic && hasFieldNumber) fieldList.add(field);
        }

        return fieldList.toArray(new Field[0]);
    }

    /**
     * Matches when the field's declared type is, or is a subtype of, any listed class. Primitives
     * only match themselves, so callers pass both int.class and Integer.class to cover both forms.
     */
    private boolean isType(Field field, Class<?>... types) {
        if (field == null) return false;

        Class<?> type = field.getType();
        for (Class<?> t : types) {
            if (t.isAssignableFrom(type)) return true;
        }

        return false;
    }

    /**
     * Applies the same assignability test to the array's component type, so an int[] field matches
     * int.class.
     */
    private boolean isArrayType(Field field, Class<?>... types) {
        if (field != null && field.getType().isArray()) {
            Class<?> type = field.getType().getComponentType();
            for (Class<?> t : types) if (t.isAssignableFrom(type)) return true;
        }

        return false;
    }

    /**
     * Accepts only non-array, non-enum types that implement Parcelable, because arrays and enums
     * have their own branches.
     */
    private boolean isParcelableClass(Field field) {
        if (field == null) return false;

        Class<?> type = field.getType();
        return !type.isEnum() && !type.isArray() && Parcelable.class.isAssignableFrom(field.getType());
    }

    private boolean isParcelableClassArray(Field field) {
        if (field == null) return false;

        Class<?> type = field.getType();
        return !type.isEnum() && type.isArray() && Parcelable.class.isAssignableFrom(field.getType().getComponentType());
    }

    private boolean isEnum(Field field) {
        if (field == null) return false;

        return field.getType().isEnum();
    }

    /**
     * Expects the layout written by writeFromParcel: a length int, then the fields in ascending
     * FieldNumber order. Any exception is printed and swallowed, so the fields not yet read keep
     * their current values.
     */
    public void readFromParcelable(Parcel data) {
        try {
            int sum = data.readInt();
            int start = data.dataPosition();
            Field[] fields = getInstanceFields(getClass());

            // Must use the same order as writeFromParcel, otherwise values are assigned to the
            // wrong fields.
            Arrays.sort(fields, FIELD_NUM_COMPARATOR);

            for (Field field : fields) {
                // stop once the written block length has been consumed
                if (data.dataPosition() - start >= sum) break;

                field.setAccessible(true);
                if (isType(field, int.class, Integer.class)) {
                    field.set(this, data.readInt());
                } else if (isArrayType(field, int.class, Integer.class)) {
                    field.set(this, data.createIntArray());
                } else if (isType(field, long.class, Long.class)) {
                    field.set(this, data.readLong());
                } else if (isArrayType(field, long.class, Long.class)) {
                    field.set(this, data.createLongArray());
                } else if (isType(field, String.class)) {
                    field.set(this, data.readString());
                } else if (isArrayType(field, String.class)) {
                    field.set(this, data.createStringArray());
                } else if (isType(field, boolean.class, Boolean.class)) {
                    // booleans are stored as a single byte
                    field.set(this, data.readByte() == 0 ? false : true);
                } else if (isArrayType(field, boolean.class, Boolean.class)) {
                    field.set(this, data.createBooleanArray());
                } else if (isType(field, byte.class, Byte.class)) {
                    field.set(this, data.readByte());
                } else if (isArrayType(field, byte.class, Byte.class)) {
                    field.set(this, data.createByteArray());
                } else if (isParcelableClass(field)) {
                    // The declaring class's class loader is used to resolve the nested
                    // Parcelable's class.
                    field.set(this, data.readParcelable(field.getDeclaringClass().getClassLoader()));
                } else if (isParcelableClassArray(field)) {
                    // Fetches the component class's static CREATOR field reflectively to build the
                    // typed array.
                    field.set(this, data.createTypedArray(
                            (Parcelable.Creator) field.getType().getComponentType().getDeclaredField("CREATOR").get(null)));
                } else if (isEnum(field)) {
                    int ordinal = data.readInt();
                    Object[] vs = field.getType().getEnumConstants();
                    // An ordinal of -1 is how writeFromParcel encodes a null enum. For example,
                    // reading 2 yields the third declared constant.
                    field.set(this, ordinal == -1 ? null : vs[ordinal]);
                } else {
                    // Reading stops here because the size of an unknown type is not known, so the
                    // later fields could not be located.
                    Log.e("POS &&&", "read unknown type : " + field.getType());
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes a length int, then every numbered field in ascending FieldNumber order, in the layout
     * that readFromParcelable expects.
     */
    public void writeFromParcel(Parcel dest, int flags) {
        int start = dest.dataPosition();
        try {
            // placeholder for the block length, patched after the fields are written
            dest.writeInt(0);
            Field[] fields = getInstanceFields(getClass());

            Arrays.sort(fields, FIELD_NUM_COMPARATOR);

            for (Field field : fields) {
                field.setAccessible(true);
                Object value = field.get(this);
                if (isType(field, int.class, Integer.class)) {
                    dest.writeInt((int) value);
                } else if (isArrayType(field, int.class, Integer.class)) {
                    dest.writeIntArray((int[]) value);
                } else if (isType(field, long.class, Long.class)) {
                    dest.writeLong((long) value);
                } else if (isArrayType(field, long.class, Long.class)) {
                    dest.writeLongArray((long[]) value);
                } else if (isType(field, String.class)) {
                    dest.writeString((String) value);
                } else if (isArrayType(field, String.class)) {
                    dest.writeStringArray((String[]) value);
                } else if (isType(field, boolean.class, Boolean.class)) {
                    // booleans are stored as a single byte
                    dest.writeByte(((boolean) value) ? (byte) 1 : (byte) 0);
                } else if (isArrayType(field, boolean.class, Boolean.class)) {
                    dest.writeBooleanArray((boolean[]) value);
                } else if (isType(field, byte.class, Byte.class)) {
                    dest.writeByte((byte) value);
                } else if (isArrayType(field, byte.class, Byte.class)) {
                    dest.writeByteArray((byte[]) value);
                } else if (isParcelableClass(field)) {
                    dest.writeParcelable((Parcelable) value, flags);
                } else if (isParcelableClassArray(field)) {
                    dest.writeTypedArray((Parcelable[]) value, flags);
                } else if (isEnum(field)) {
                    // A null enum is written as -1 so that the reader can restore null.
                    dest.writeInt(value == null ? -1 : ((Enum) value).ordinal());
                } else {
                    // Writing stops at the first unsupported field. The length patch in the
                    // finally block still covers whatever was already written.
                    Log.e("POS &&&", "write unknown type : " + field.getType());
                    break;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The finally block runs even after an exception, so the length slot always holds the
            // number of bytes written after it.
            int end = dest.dataPosition();
            // Subtracts 4 for the length int itself. For example, start 0 and end 24 gives a sum
            // of 20.
            int sum = end - start - 4;

            dest.setDataPosition(start);
            dest.writeInt(sum);
            // Moves the position back to the end of the block so that later writes append after
            // these fields instead of overwriting them.
            dest.setDataPosition(start + 4 + sum);
        }
    }

    /**
     * Orders annotated fields by ascending value, and equal values compare as equal. Fields
     * without the annotation would sort last, though getInstanceFields already filters them out.
     */
    private static final Comparator<Field> FIELD_NUM_COMPARATOR = new Comparator<Field>() {
        @Override
        public int compare(Field f1, Field f2) {
            FieldNumber num1 = f1.getAnnotation(FieldNumber.class);
            FieldNumber num2 = f2.getAnnotation(FieldNumber.class);

            if (num1 != null && num2 != null) {
                int v1 = num1.value();
                int v2 = num2.value();

                if (v1 < v2) return -1;
                if (v1 == v2) return 0;
                return 1;
            }

            if (num1 != null) return -1;
            if (num2 != null) return 1;
            return 0;
        }
    };
}
