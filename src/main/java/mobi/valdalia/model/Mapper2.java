/*
 * Two-input counterpart of Mapper, implemented by the Google sign-in mapper.
 */
package mobi.valdalia.model;

public interface Mapper2<T1, T2, T3> {
    T3 map(T1 object1, T2 object2);
}
