/*
 * Growable array of T that keeps the used count in size apart from the array's capacity, and
 * reuses the array after clear.
 */
package com.bririmex.core;

public class ASVector<T> {
    public int size = 0;
    private int reserved = 1;
    public T[] values;

    public ASVector(Class<T> c) {
        values = (T[]) java.lang.reflect.Array.newInstance(c, 1);
    }

    /**
     * Only resets the count; old references stay in values until later pushes overwrite them.
     */
    public void clear() {
        size = 0;
    }

    public void set(int i, T o) {
        values[i] = o;
    }

    public void push_back(T o) {
        size++;
        // size is raised first, so the check asks whether slot size-1 exists. For example, the
        // first push makes size 1, and since 1 <= 1 the capacity grows from 1 to 101 before index
        // 0 is written.
        if (reserved <= size) {
            reserved += 100;
            values = resizeArray(values, reserved);
        }
        values[size - 1] = o;
    }

    private static <T> T[] resizeArray(T[] original, int newSize) {
        Object[] result = (Object[]) java.lang.reflect.Array.newInstance(original.getClass().getComponentType(), newSize);
        System.arraycopy(original, 0, result, 0, original.length);
        return (T[]) result;
    }

    public boolean contains(T o) {
        for (int i = 0; i < size; i++) {
            if (values[i].equals(o)) {
                return true;
            }
        }
        return false;
    }
}
